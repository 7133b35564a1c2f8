/*
 * Plays MIDI resources through one static Player shared by every caller. play reuses that player
 * while the same resource name is asked for, and otherwise closes it and builds a new one with
 * createPlayer. It then realizes and prefetches the player, sets the volume from volumeLevel (5 ×
 * 20 = 100), sets the loop count and starts playback. stop only halts and rewinds, so the player
 * stays ready for the next play of the same resource.
 */
package SoundPlayer;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI格式的音效播放器
 */

// TODO: 目前只支持播放midi音效，不支持wav等其它音频格式
public final class MidiPlayer {
  // 播放器
  private static Player player = null;
  // 音量控制器
  private static VolumeControl volumeControl = null;
  // 音量等级
  private static int volumeLevel = 5;
  // 当前播放的资源名称
  private static String currentResource = null;
  // 是否允许播放声音
  private static boolean enabled = true;

  /**
   * 创建播放器对象
   *
   * @param resource 资源名称
   */
  private static Player createPlayer(String resource) throws Exception {
    InputStream is = null;
    Player player = null;
    // The instance is only used to reach getClass(), so the resource name is resolved relative to
    // the SoundPlayer package unless it begins with "/".
    MidiPlayer mp = new MidiPlayer();

    is = null;
    // play compares this name on its next call to decide whether the current player can be reused.
    currentResource = resource;

    is = mp.getClass().getResourceAsStream(resource);
    // The returned player is still unrealized, and play realizes and prefetches it itself.
    player = Manager.createPlayer(is, "audio/midi");
    return player;
  }

  /**
   * 播放midi音效
   *
   * @param loop     循环播放的次数
   * @param resource 资源名称
   */
  public static void play(int loop, String resource) throws Exception {
    // 如果当前设置为允许播放
    if (MidiPlayer.enabled == true) {
      // 如果当前的资源与播放的资源名称不一致
      if (MidiPlayer.player == null || MidiPlayer.currentResource == null || !MidiPlayer.currentResource.equals(resource)) {
        // 如果播放器已经存在
        if (MidiPlayer.player != null) {
          // 停止当前正在播放的音频
          MidiPlayer.player.stop();
          // 释放播放器资源
          MidiPlayer.player.deallocate();
          // 关闭播放器
          MidiPlayer.player.close();
          // 置空
          MidiPlayer.player = null;
          // Cleared so the volume step looks up the control on the new player instead of the
          // closed one.
          MidiPlayer.volumeControl = null;
        }
        // 生成新的播放器
        MidiPlayer.player = createPlayer(resource);

        // 播放器准备
        MidiPlayer.player.realize();
        // 预先读取资源
        MidiPlayer.player.prefetch();
      }

      // 如果当前不处于关闭或未实现状态
      if (MidiPlayer.player.getState() != Player.CLOSED && MidiPlayer.player.getState() != Player.UNREALIZED) {
        // 获得音量控制器
        if (MidiPlayer.volumeControl == null) {
          // The control is looked up once for each player, and dropped when that player is
          // closed.
          MidiPlayer.volumeControl = (VolumeControl) MidiPlayer.player.getControl("VolumeControl");
        }
        // 设置音量参数
        MidiPlayer.volumeControl.setLevel(MidiPlayer.volumeLevel * 20);
      }

      // 如果当前播放器不处于启动状态情况下
      if (MidiPlayer.player.getState() != Player.STARTED) {
        // 若设置的循环次数不小于0，则说明预设值合理
        if (loop >= 0) {
          // 如果设置次数为0，则设为-1（无限循环）
          if (loop == 0) {
            // For example, play(0, r) sets a loop count of -1 and repeats without end, while
            // play(3, r) plays the resource three times.
            loop = -1;
          }
          // 设置循环播放次数
          MidiPlayer.player.setLoopCount(loop);
        }
        else {
          // A negative count skips setLoopCount, so the player still starts with whatever loop
          // setting it already had.
          System.out.println("loop error!");
          System.out.println("循环次数错误！");
        }
        // 开始播放音频
        MidiPlayer.player.start();
      }
    }
  }

  /**
   * 停止播放音频
   */
  public static void stop() throws Exception {
    if (MidiPlayer.player != null) {
      MidiPlayer.player.stop();
      // Rewinding means a later play of the same resource reuses this player and starts from the
      // beginning.
      MidiPlayer.player.setMediaTime(0);
    }
  }
}
