package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
* Reproductor de sonido genérico
*/
public final class SoundPlayer implements PlayerListener {
  /**
   * currentIndex and pendingIndex are slots in players, or -1 for none. pendingPriority is -1
   * whenever nothing is queued.
   */
  private static int currentIndex = -1;
  private static int pendingIndex = -1;
  private static int pendingPriority = -1;
  private static SoundPlayer instance = new SoundPlayer();
  private static int soundVolume = 100;
  private static int musicVolume = 100;
  public static Player[] players;
  private static int playerCount = 0;

  public static void setSoundVolume(int volume) {
    soundVolume = volume;
  }

  public static void setMusicVolume(int volume) {
    musicVolume = volume;
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
    try {
      if (event == PlayerListener.DEVICE_AVAILABLE) {
        player.start();
      } else if (event == PlayerListener.DEVICE_UNAVAILABLE) {
        player.stop();
        // The short pause gives the device time to be released before playback resumes.
        Thread.sleep(100L);
        player.start();
      } else if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) {
        // When the finished player is also the queued one, it is kept allocated so the start below
        // can replay it.
        if (currentIndex != pendingIndex) {
          player.deallocate();
        }
        // At most one sound waits in the queue. It starts only when the current player reaches end
        // of media or fails.
        synchronized (instance) {
          if (pendingIndex != -1) {
            Player nextPlayer = players[pendingIndex];
            nextPlayer.start();
            currentIndex = pendingIndex;
            pendingIndex = -1;
            pendingPriority = -1;
          }
        }
      }
    } catch (Throwable t) {
    }
  }

  public static void allocatePlayers(int i) {
    players = new Player[i];
  }

  public static int playSound(String path) {
    Player player = null;
    try {
      // players.getClass() serves only as an anchor for loading resources. allocatePlayers must
      // run first, or this throws and the method returns -1.
      player = Manager.createPlayer(players.getClass().getResourceAsStream(path + ".amr"), "audio/amr");
      player.realize();
      player.addPlayerListener(instance);
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(soundVolume);
      }

      // The sound is only realized and registered here, not started. The returned slot index is
      // later passed to playWithPriority.
      return registerPlayer(player);
    } catch (Throwable t) {
      // A player that was created but not registered is closed with its stream
      if (player != null) {
        player.close();
      }
    }

    return -1;
  }

  public static int playMidi(String path) {
    Player player = null;
    try {
      player = Manager.createPlayer(players.getClass().getResourceAsStream(path + ".mid"), "audio/midi");
      player.realize();
      player.addPlayerListener(instance);
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(musicVolume);
      }

      return registerPlayer(player);
    } catch (Throwable t) {
      // A player that was created but not registered is closed with its stream
      if (player != null) {
        player.close();
      }
    }

    return -1;
  }

  public static void playWithPriority(int index, int priority) {
    if (index != -1) {
      try {
        Player previousPlayer = currentIndex != -1 ? players[currentIndex] : null;
        Player nextPlayer = players[index];

        // A new request while something plays is queued only when its priority beats the queued
        // one and the queue is empty; otherwise it is dropped.
        if (previousPlayer != null && previousPlayer.getState() == Player.STARTED) {
          // Mientras esté sonando
          // The queue is read and written under the same lock as the end-of-media callback
          synchronized (instance) {
            if (priority > pendingPriority) {
              // Dejar en espera el siguiente si es prioritario y no hay otro pendiente
              if (pendingIndex == -1) {
                pendingIndex = index;
                pendingPriority = priority;
              }
            }
          }
        } else { // No hay nada sonando: reproducir directamente
          nextPlayer.start();
          currentIndex = index;
        }
      } catch (Throwable t) {
      }
    }
  }

  /**
   * The second argument is ignored. The sound gets the highest priority, so it always queues if
   * the queue is empty.
   */
  public static void playMax(int index, int ignored) {
    playWithPriority(index, Integer.MAX_VALUE);
  }

  private static void stopPlayer(int index) {
    if (index != -1) {
      try {
        Player player = players[index];
        player.stop();
        player.deallocate();
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Desactiva todos los reproductores incluyendo el en estado pending y current.
   */
  public static void stopAll() {
    // The indices are cleared first so that END_OF_MEDIA events raised by the stops below find
    // nothing to start.
    pendingIndex = -1;
    pendingPriority = -1;
    currentIndex = -1;

    for (int i = 0; i < playerCount; i++) {
      if (players[i] != null) {
        stopPlayer(i);
      }
    }
  }

  /**
   * Reuses a null slot below playerCount before growing. Returns -1, and closes the player, once
   * every slot of players is taken.
   */
  private static int registerPlayer(Player player) {
    // buscar ranuras nulas entre las ya usadas
    for (int i = 0; i < playerCount; i++) {
      if (players[i] == null) {
        players[i] = player;
        return i;
      }
    }

    if (playerCount >= players.length) {
      // no caben mas sonidos
      player.close();
      return -1;
    }
    players[playerCount] = player;
    return playerCount++;
  }
}
