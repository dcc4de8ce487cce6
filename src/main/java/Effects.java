/*
 * Wraps one MMAPI player per sound loaded from a numbered WAV resource, with id 0 treated as the
 * looping background track. Every instance joins a shared list so the static methods can re-level
 * or stop all players at once. play remembers the looping track as the current music, reset stops
 * every player without forgetting it, and resume restarts that track once the shared volume is
 * nonzero.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音效：每个音效一个 MMAPI 播放器，资源 /snd/<id>.wav
public final class Effects {
    public static int volume = 30;
    private static Vector all = new Vector();
    private static Effects music;

    private Player player;
    private boolean loop;

    public Effects(int id) {
        // Only id 0 loops, and setLoopCount(-1) repeats it indefinitely.
        this.loop = id == 0;
        try {
            InputStream in = Effects.class.getResourceAsStream("/snd/" + id + ".wav");
            this.player = Manager.createPlayer(in, "audio/x-wav");
            this.player.realize();
            if (this.loop) this.player.setLoopCount(-1);
        } catch (Exception e) {
            // A missing or unplayable resource leaves the player null, and every method checks for
            // that, so the sound is just silent while still registered below.
            this.player = null;
        }
        all.addElement(this);
    }

    public final void play() {
        // The track is recorded before the volume check, so muted music can still be resumed when
        // volume is raised later.
        if (this.loop) music = this;
        if (volume == 0 || this.player == null) return;
        try {
            // Stopping and rewinding first makes a sound that is already playing restart from its
            // beginning.
            this.player.stop();
            this.player.setMediaTime(0);
            setLevel(this.player);
            this.player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        if (music == this) music = null;
        try {
            if (this.player != null) this.player.stop();
        } catch (Exception e) {
        }
    }

    // 音量改变后：关闭时停止全部，打开时继续背景音乐
    public static void applyVolume() {
        for (int i = 0; i < all.size(); i++) {
            Player p = ((Effects) all.elementAt(i)).player;
            if (p != null) setLevel(p);
        }
        if (volume == 0) reset();
        else resume();
    }

    // 停止全部音效（背景音乐记住，resume 时继续）
    public static void reset() {
        for (int i = 0; i < all.size(); i++) {
            Player p = ((Effects) all.elementAt(i)).player;
            try {
                if (p != null) p.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void resume() {
        // Checking STARTED avoids restarting music that is already running.
        if (music == null || volume == 0 || music.player == null) return;
        try {
            if (music.player.getState() != Player.STARTED) music.player.start();
        } catch (Exception e) {
        }
    }

    private static void setLevel(Player p) {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) vc.setLevel(volume);
    }
}
