/*
 * Manages one media Player per MIDI resource in midiFileNames, indexed by the TRACK_ constants.
 * The constructor sizes the players array, and loadMidi (reached through initAudio) fills it from
 * /res/. playMidi stops whatever is in currentPlayer, then realizes, sets looping, prefetches and
 * starts the chosen player, and records it as currentPlayer with playing set. stopMidi, stopSound,
 * releaseSound and stopCurrent each undo part of that state. unloadMidi and destroy release every
 * player and null the array, so a later loadMidi lands in its generic catch and returns false.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer
{

	/**
	 * Same indices as midiFileNames. Entries stay null until loadMidi creates them.
	 */
	public Player[] players = null;
	/**
	 * The player last started by playMidi. The stop and release methods clear it.
	 */
	public Player currentPlayer;
	public boolean playing;

	public static final String[] midiFileNames = {
		"title01_5.mid",
		"Game_Over01.mid",
		"Get_Ready01.mid",
		"Level_Complete02.mid"
	};

	public static final int TRACK_TITLE = 0;
	public static final int TRACK_GAME_OVER = 1;
	public static final int TRACK_GET_READY = 2;
	public static final int TRACK_LEVEL_COMPLETE = 3;

	public static final int SOUND_EFFECT_0 = 0;
	public static final int SOUND_EFFECT_1 = 1;
	public static final int SOUND_EFFECT_2 = 2;
	public static final int SOUND_EFFECT_3 = 3;
	public static final int SOUND_EFFECT_4 = 4;
	public static final int SOUND_EFFECT_5 = 5;
	public static final int SOUND_EFFECT_6 = 6;
	public static final int SOUND_EFFECT_7 = 7;
	public static final int SOUND_EFFECT_8 = 8;
	public static final int SOUND_EFFECT_9 = 9;

	public static final int SOUND_EFFECT_DEFAULT = SOUND_EFFECT_0;

	/**
	 * Ten entries, one per SOUND_EFFECT index.
	 */
	public static final int[] sfxVolumes = {
		160, 100, 100, 100, 100, 100, 100, 100, 100, 100,
	};

	public static final int[] sfxDurations = {
		160,
	};

	public static final String[] sfxFileNames =
	{
		"bank.wav",
	};
	public static final int[] sfxSampleRates =
	{
		1286,
	};

	public static final byte[][] encodedTones =
	{
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x33, 0x22, (byte)0x82, (byte)0xf4, 0x49, 0x7a, 0x14, (byte)0xa1, 0x1a, 0x20, (byte)0xd5,
			0x12, 0x52, (byte)0x84, 0x68, (byte)0x83, 0x54, 0x2f, 0x44, (byte)0x91, (byte)0xa2, 0x0d, 0x50, (byte)0xbd, 0x0a, 0x50, (byte)0xd5,
			0x0b, (byte)0xd0, (byte)0xa5, 0x08, (byte)0xd0, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x0d, 0x22, 0x62, 0x08, 0x31, 0x44, (byte)0x98, (byte)0xa0, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x13, 0x22, (byte)0x82, (byte)0xd4, 0x37, 0x44, (byte)0x96, (byte)0xa2, (byte)0x8d,
			(byte)0xd0, (byte)0xb5, 0x00, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x19, 0x22, 0x62, (byte)0x88, 0x31, 0x43, (byte)0x94, 0x49, 0x3a, 0x18, (byte)0xa1,
			(byte)0xca, 0x28, (byte)0x9d, 0x0c, 0x50, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x11, 0x22, 0x5a, (byte)0x88, 0x2d, 0x44, (byte)0x96, (byte)0xa2, (byte)0x8b, 0x50, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x15, 0x22, 0x62, 0x08, 0x31, 0x45, 0x13, (byte)0xa2, 0x4c, 0x51, 0x46, 0x28, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x1d, 0x22, 0x62, (byte)0x8a, 0x23, 0x44, (byte)0x98, (byte)0xa1, 0x1a, 0x1b, (byte)0xa1,
			(byte)0x8a, 0x20, (byte)0xdd, 0x12, 0x62, (byte)0x85, 0x68, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x1d, 0x22, 0x5e, (byte)0x88, 0x37, 0x44, (byte)0x92, (byte)0xa1, 0x5a, 0x18, (byte)0xa1,
			(byte)0xba, 0x28, (byte)0x95, 0x0a, (byte)0xd0, (byte)0xc5, 0x0d, (byte)0xd0, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x17, 0x22, (byte)0x82, 0x34, 0x49, 0x16, 0x15, (byte)0x81, (byte)0x88, 0x1c, (byte)0xa1,
			(byte)0xca, 0x28, (byte)0x8c, 0x40, 0x00
		},
		{
			0x02, 0x4a, 0x3a, 0x40, 0x04, (byte)0x00, 0x11, 0x22, (byte)0x82, 0x34, 0x49, 0x16, 0x14, (byte)0x82, 0x0b, (byte)0xb0, 0x00
		}
	};


	public boolean initAudio()
	{
		// Short-circuit order means loadMidi runs only when both enabled checks pass.
		if (!isMidiEnabled() || !isSoundEnabled() || !loadMidi())
		{
			return false;
		}

		return true;
	}

	public boolean loadMidi()
	{
		int soundsLoaded = 0;
		System.out.println("load midi");
		try
		{
			// Any exception leaves this loop at once. Players created before it stay in the array.
			for (int snd = 0; snd < midiFileNames.length; ++snd)
			{
				System.out.println("trying: res/" + midiFileNames[snd]);
				InputStream stream = getClass().getResourceAsStream("/res/" + midiFileNames[snd]);
				players[snd] = Manager.createPlayer(stream, "audio/midi");

				if (players[snd] != null)
				{
					System.out.println("loaded: res/" + midiFileNames[snd]);
					++soundsLoaded;
				}
			}

			// Succeeds only when every file produced a player.
			if (soundsLoaded != midiFileNames.length )
			{
				return false;
			}

			return true;
		}
		catch (IOException e)
		{
			System.out.println("Midi - IOException: " + e.getMessage());
			return false;
		}
		catch (MediaException e)
		{
			System.out.println("Midi - MediaException: " + e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			System.out.println("Midi - Exception: " + e);
			return false;
		}
	}

	public void unloadMidi()
	{
		System.out.println("stop midi");
		stopMidi();
		System.out.println("unload midi");
		// Each player is deallocated before it is closed, and its slot is set to null.
		for (int i = 0; i < midiFileNames.length; ++i)
		{
			if (players[i] != null)
			{
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			}
		}
		players = null;
	}

	public boolean playMidi(boolean loop, int index)
	{
		boolean ok = true;

		// With sound disabled, this reports success without playing anything.
		if (!GameScreen.soundEnabled )
		{
			return true;
		}

		System.out.println("play midi: " + index);
		// stopMidi runs before the index check, so an out-of-range index still stops the current
		// track before returning false.
		if (!stopMidi() || index >= midiFileNames.length)
		{
			return false;
		}

		try
		{
			// setLoopCount must come before start, because a started Player rejects it. Passing -1
			// loops without end, and passing 1 plays once.
			players[index].realize();

			if (loop)
			{
				players[index].setLoopCount(-1);
			}
			else
			{
				players[index].setLoopCount(1);
			}

			players[index].prefetch();

			players[index].start();
			System.out.println("should play midi now");
			playing = true;
			currentPlayer = players[index];
		}
		catch (MediaException e)
		{
			// On failure, playing and currentPlayer keep their previous values.
			ok = false;
		}

		return ok;
	}

	public boolean stopMidi()
	{
		if (!GameScreen.soundEnabled )
		{
			return true;
		}

		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
				// Deallocating returns the player to the realized state, so the next playMidi
				// prefetches it again.
				currentPlayer.deallocate();
				currentPlayer = null;
				playing = false;
			}
			catch (MediaException e)
			{
				System.out.println("stopmidi exception");
				return false;
			}
		}
		return true;
	}

	public boolean playSound(int index)
	{
		return playMidi(false, index);
	}

	/**
	 * Stops playback but keeps currentPlayer and its resources. Call releaseSound afterwards to
	 * free them.
	 */
	public void stopSound()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			}
			catch (MediaException e)
			{
				System.out.println("stopsound exception");
			}
			playing = false;
		}
	}

	/**
	 * Leaves the playing flag untouched.
	 */
	public void releaseSound()
	{
		if (currentPlayer != null)
		{
			currentPlayer.deallocate();
			currentPlayer = null;
		}
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public boolean isMidiEnabled()
	{
		return true;
	}

	public boolean isSoundEnabled()
	{
		return true;
	}

	/**
	 * The index is ignored. The result is true only when sound is disabled.
	 */
	public boolean playSfx(int index)
	{
		System.out.println("play SFX");
	 	if (!GameScreen.soundEnabled)
		{
			System.out.println("but sound is diabled!");
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when sound is disabled, whatever the index.
	 */
	public boolean canPlaySfx(int index)
	{
		if (!GameScreen.soundEnabled )
		{
			return true;
		}
		return false;

	}

	/**
	 * Neither argument is used. The result depends only on GameScreen.soundEnabled.
	 */
	public boolean canPlayTone(int index, int attenuation)
	{
		if (!GameScreen.soundEnabled )
		{
			return true;
		}
		return false;
	}

	public boolean isMidiPaused()
	{
		return false;
	}

	public void stopCurrent()
	{
		// Acts only on a player that is not in the STARTED state. A running player is left as it
		// is.
		if (currentPlayer != null && currentPlayer.getState() != Player.STARTED)
		{
			try {
				playing = false;
				currentPlayer.stop();
			} catch (Exception e) {}
			currentPlayer = null;
		}
	}

	public int getMidiVolume()
	{
		return 0;
	}

	public void destroy()
	{
		// Clears currentPlayer first, so the stopMidi call inside unloadMidi finds nothing left to
		// stop.
		stopMidi();
		isMidiPaused();
		System.out.println("destroy tones");
		unloadMidi();
		System.gc();

	}

	public void reset()
	{
	}

	public MidiPlayer()
	{
		// Every slot starts out null until loadMidi runs.
		players = new Player[midiFileNames.length];
		
	}
}
