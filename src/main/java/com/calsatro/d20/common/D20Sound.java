package com.calsatro.d20.common;

import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.awt.Toolkit;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import javax.swing.JPanel;

/**
 * Collection of methods containing the ability to play sounds from within the Environment. The static "beep()" method
 * plays the system beep.
 * <p>
 * The generic "play" method takes in an ID parameter: a byte denoting a particular sound. The class randomly selects
 * one of the files listed for that sound to play. For example, MISS has several files and when called the class will
 * randomly pick one of those and play it, having the effect of randomizing miss sounds.
 * <p>
 * The `altSound` setting inside the user's preferences selects which playback path is used; both play the file
 * through a JavaFX MediaPlayer.
 */
public final class D20Sound {

    /**
     * Holds the player of the most recently started sound. It is null until the first sound plays.
     */
    public MediaPlayer getMediaPlayer() {
        return _mediaPlayer;
    }

    /**
     * @sound is a class that stores the relevant variables with an assigned sound.
     */
    public static class sound implements Serializable {
        /**
         * Volume defaults to 50 on a 0..100 scale.
         */
        sound(int ID, String name, String path, ArrayList<String> files) {
            this.ID = ID;
            this.name = name;
            this.path = path;
            this.volume = 50;
            this.files = files;
            // With an empty list, fallback stays null.
            if (!files.isEmpty()) this.fallback = files.get(0);
        }

        sound(int ID, String name, String path, ArrayList<String> files, float volume) {
            this.ID = ID;
            this.name = name;
            this.path = path;
            this.volume = volume;
            this.files = files;
            if (!files.isEmpty()) this.fallback = files.get(0);

        }

        public int ID; // Sound ID
        public String name; // Sound name
        public String path; // Path to folder where sound files are located
        public String fallback; // If file "selector" for a particular sound set's fallback file isn't valid, this will make sure we still have a sound
        public float volume; // Percentage value
        public ArrayList<String> files; // Selector will randomly play from these sound files, if valid. Otherwise the fallback value will be used.


        public void setID(int ID) {
            this.ID = ID;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setFallback(String fallback) {
            this.fallback = fallback;
        }

        public void setVolume(float volume) {
            this.volume = volume;
        }

        public void setFiles(ArrayList<String> files) {
            this.files = files;
        }

        public int getID() {
            return this.ID;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }

        public String getFallback() {
            return this.fallback;
        }

        public float getVolume() {
            return this.volume;
        }

        public ArrayList<String> getFiles() {
            return this.files;
        }

        public String[] getFilesAsArray() {
            // Returns a new array sized to the list, with the same order as the list.
            return this.files.toArray(new String[this.files.size()]);
        }

    }

    private float _volume = 50;
    private boolean _firstLoad = false;

    private MediaPlayer _mediaPlayer;

    public JPanel getSoundPanel(byte id) {
        JFXPanel fxPanel = new JFXPanel();
        JPanel panel = new JPanel();
        panel.setBounds(200, 100, 800, 250);
        panel.add(fxPanel);
        panel.setVisible(true);

        // The scene must be built on the JavaFX application thread. Creating the JFXPanel first
        // starts the JavaFX runtime that runLater needs.
        Platform.runLater(() -> {
            initFX(fxPanel);
        });

        return panel;
    }

    private void initFX(JFXPanel fxPanel) {
        Scene scene = new MediaSceneGenerator().createScene();
        fxPanel.setScene(scene);
    }

    public class MediaSceneGenerator {

        private static final String ROOT_FOLDER = "res/wav/";
        private static final String MUSIC_FILE_EXTENSION = ".wav";

        private final Label currentlyPlaying = new Label();
        private final ProgressBar progress = new ProgressBar();
        private ChangeListener<Duration> progressChangeListener;

        public Scene createScene() {
            final StackPane layout = new StackPane();

            // Determine where to look for wav files
            File dir = new File(ROOT_FOLDER);
            if (!dir.exists() || !dir.isDirectory()) {
                System.out.println("Cannot find media source directory: " + dir);
                // The panel is given a null scene.
                return null;
            }

            // Find and try to create links to available .wav files
            final List<MediaPlayer> players = new ArrayList<>();
            // dir.list returns null on an I/O error, and requireNonNull turns that into an
            // immediate exception.
            for (String file : Objects.requireNonNull(dir.list(
                    (dir1, name) -> name.endsWith(MUSIC_FILE_EXTENSION)))) {
                players.add(createPlayer(normalizeFileURL(dir, file)));
            }

            // Main scene content
            if (players.isEmpty()) {
                System.out.println("No audio found in " + dir);
                Platform.exit();
                return null;
            }
            final MediaView mediaView = new MediaView(players.get(0));

            final Button skip = new Button("Skip");
            final Button play = new Button("Pause");

            // Configure "Loop" of players
            for (int i = 0; i < players.size(); i++) {
                final MediaPlayer player = players.get(i);
                // The modulo wraps the last player back to the first. For example, with 3 players,
                // player 2 is followed by player 0. With a single player, the next player is
                // itself.
                final MediaPlayer nextPlayer = players.get((i + 1) % players.size());

                // whenever this player is done, autostart the next one
                player.setOnEndOfMedia(() -> {
                    final MediaPlayer curPlayer = mediaView.getMediaPlayer();
                    // Seeking first lets the same player restart from the beginning when it is its
                    // own successor.
                    nextPlayer.seek(Duration.ZERO);

                    // keep the listener when the same player is restarted
                    if (nextPlayer != curPlayer) {
                        curPlayer.currentTimeProperty().removeListener(progressChangeListener);
                    }
                    mediaView.setMediaPlayer(nextPlayer);
                    nextPlayer.play();
                });
            }

            // Controls to play next or pause current player
            skip.setOnAction((ActionEvent event) -> {
                final MediaPlayer curPlayer = mediaView.getMediaPlayer();
                // For example, with 3 players and the third one playing, (2 + 1) % 3 = 0 restarts
                // the list at the first.
                final MediaPlayer nextPlayer = players.get((players.indexOf(curPlayer) + 1) % players.size());

                nextPlayer.seek(Duration.ZERO);

                // keep the listener when the same player is restarted
                if (nextPlayer != curPlayer) {
                    curPlayer.currentTimeProperty().removeListener(progressChangeListener);
                    curPlayer.stop();
                }
                mediaView.setMediaPlayer(nextPlayer);
                nextPlayer.play();
            });
            play.setOnAction(event -> {
                // The button text doubles as the play state: "Pause" means something is playing.
                if ("Pause".equals(play.getText())) {
                    mediaView.getMediaPlayer().pause();
                    play.setText("Play");
                } else {
                    mediaView.getMediaPlayer().play();
                    play.setText("Pause");
                }
            });

            // Setup sound progress controls
            progress.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(progress, Priority.ALWAYS);

            // Keep track of the player (so changes to it update user interface) and start first one
            mediaView.mediaPlayerProperty().addListener(
                    (observable, oldPlayer, newPlayer) -> setCurrentlyPlaying(newPlayer));
            // The view already holds this player from its constructor, so setting it again does
            // not fire the listener above; that is why setCurrentlyPlaying is also called directly
            // two lines below for the first track.
            mediaView.setMediaPlayer(players.get(0));
            mediaView.getMediaPlayer().play();
            setCurrentlyPlaying(mediaView.getMediaPlayer());

            // Hack: create invisible button to make the visible play button always the same size
            final Button invisiblePause = new Button("Pause");
            invisiblePause.setVisible(false);
            // Binding to a hidden "Pause" button keeps the size fixed while the text toggles
            // between "Pause" and "Play".
            play.prefHeightProperty().bind(invisiblePause.heightProperty());
            play.prefWidthProperty().bind(invisiblePause.widthProperty());

            // Arrange controls
            final HBox controls = new HBox(10, skip, play, progress);
            controls.setAlignment(Pos.CENTER);
            final VBox mediaPanel = new VBox(10, currentlyPlaying, mediaView, controls);

            // Style scene
            layout.setStyle("-fx-background-color: cornsilk; -fx-font-size: 20; "
                    + "-fx-padding: 20; -fx-alignment: center;");
            // The hidden button has to be in the scene so it is laid out and has a size to bind
            // to.
            layout.getChildren().addAll(invisiblePause, mediaPanel);
            return new Scene(layout);
        }

        private void setCurrentlyPlaying(MediaPlayer newPlayer) {
            progress.setProgress(0);

            // changeListener will be called repeatedly, so it must be removed later
            progressChangeListener = (prog, oldProg, newProg) ->
                    progress.setProgress(1.0 * newPlayer.getCurrentTime().toMillis() /
                            newPlayer.getTotalDuration().toMillis());
            // A new listener is added for each player shown. The handlers above remove the old one
            // only when the player actually changes.
            newPlayer.currentTimeProperty().addListener( progressChangeListener);

            final String source = getUserFriendlyMediaName(newPlayer);
            currentlyPlaying.setText("Now Playing: " + source);
        }

        private MediaPlayer createPlayer(String aMediaSrc) {
            System.out.println("Creating player for: " + aMediaSrc);
            final MediaPlayer player = new MediaPlayer(new Media(aMediaSrc));
            player.setOnError(()->System.out.println("Media error occurred: " + player.getError()));
            return player;
        }

        private String normalizeFileURL(File dir, String file) {
            String path = dir.getAbsolutePath() + "\\" + file;
            path = path.replace("\\", "/").replaceAll(" ", "%20");
            return "file:///" + path; // prefix required by JavaFX
        }

        private String getUserFriendlyMediaName(MediaPlayer newPlayer) {
            String source = newPlayer.getMedia().getSource();
            source = source.substring(0, source.length() - MUSIC_FILE_EXTENSION.length());
            source = source.substring(source.lastIndexOf("/") + 1).replaceAll("%20", " ");
            return source;
        }

    }


    /**
     * @VOL is the default volume the sounds will be played at. It is set <code>50</code>
     */
    private static float VOL = 50;

    /**
     * @_isSoundOn is an internal flag we use to say whether or not the `play` method will actually do anything.
     * It defaults to true.
     */
    private boolean _isSoundOn;

    /**
     * @_mapSounds is a collection of {ID, file(s)} pairs. It is written but never read.
     */
    private final Map _mapSounds;

    private final ThreadedQueue _queueSound;
    private final AbstractApp<?> _app;

    private static final int EXTERNAL_BUFFER_SIZE = 128000;

    /**
     * @ID is an enum of all the different sound categories. By far the most important part of this, for plugin developers,
     * is the first element of the pair, an int. The `play` function takes it in its byte form (see getId()).
     */
    public static enum ID {

        CANCEL(0, new sound(0, "cancel", "res/wav/Cancel/", new ArrayList<String>() {
            {
                add("cancel.wav");
            }
        }, VOL)),

        DICE(10, new sound(10, "dice", "res/wav/RollDice/", new ArrayList<String>() {
            {
                add("dice1.wav");
                add("dice2.wav");
                add("dice3.wav");
            }
        }, VOL)),

        CHAT(18, new sound(18, "chat", "res/wav/Chat/", new ArrayList<String>() {
            {
                add("Chat.wav");
            }
        }, VOL)),

        NEXT_IN_INIT(20, new sound(20, "nextInit", "res/wav/NextInInit/", new ArrayList<String>() {
            {
                add("nextInit.wav");
            }
        }, VOL)),

        NEW_IN_INIT(21, new sound(21, "newInit", "res/wav/NewInInit/", new ArrayList<String>() {
            {
                add("nextInit.wav");
            }
        }, VOL)),

        MOVEMENT(30, new sound(30, "movement", "res/wav/Movement/", new ArrayList<String>() {
            {
                add("movement.wav");
            }
        }, VOL)),

        INIT_MODE(35, new sound(35, "initMode", "res/wav/InitMode/", new ArrayList<String>() {
            {
                add("initMode.wav");
            }
        }, VOL)),

        FREE_MODE(36, new sound(36, "freeMode", "res/wav/FreeMode/", new ArrayList<String>() {
            {
                add("FreeMode.wav");
            }
        }, VOL)),

        ATTACK(40, new sound(40, "attack", "res/wav/Attack/", new ArrayList<String>() {
            {
                add("attack.wav");
            }
        }, VOL)),

        POSSIBLE_CRIT(41, new sound(41, "possibleCrit", "res/wav/PossibleCrit/", new ArrayList<String>() {
            {
                add("possibleCrit.wav");
            }
        }, VOL)),

        CONFIRMED_CRIT(42, new sound(42, "confirmCrit", "res/wav/ConfirmCrit/", new ArrayList<String>() {
            {
                add("confirmCrit.wav");
            }
        }, VOL)),

        MISS(43, new sound(43, "miss", "res/wav/MissedAttack/", new ArrayList<String>() {
            {
                add("missedAttack1.wav");
                add("missedAttack2.wav");
                add("missedAttack3.wav");
                add("missedAttack4.wav");
            }
        }, VOL)),

        CRIT_MISS(44, new sound(44, "critMiss", "res/wav/CritMiss/", new ArrayList<String>() {
            {
                add("critMiss.wav");
            }
        }, VOL)),

        CAST_SPELL(60, new sound(60, "castSpell", "res/wav/CastSpell/", new ArrayList<String>() {
            {
                add("castSpell.wav");
            }
        }, VOL)),

        DEAL_DAMAGE(61, new sound(61, "takeDamage", "res/wav/Damage/", new ArrayList<String>() {
            {
                add("takeDamage.wav");
            }
        }, VOL)),

        HEAL_DAMAGE(62, new sound(62, "healDamage", "res/wav/Heal/", new ArrayList<String>() {
            {
                add("healDamage.wav");
            }
        }, VOL)),

        DESTROY_CREATURE(75, new sound(75, "creatureDeath", "res/wav/CreatureDeath/", new ArrayList<String>() {
            {
                add("creatureDeath.wav");
            }
        }, VOL)),

        KILL_CREATURE(77, new sound(77, "killCreature", "res/wav/KillCreature/", new ArrayList<String>() {
            {
                add("killCreature.wav");
            }
        }, VOL)),

        LOG_ON(90, new sound(90, "logOn", "res/wav/LogOn/", new ArrayList<String>() {
            {
                add("logOn.wav");
            }
        }, VOL)),

        LOG_OFF(91, new sound(91, "logOff", "res/wav/LogOff/", new ArrayList<String>() {
            {
                add("logoff.wav");
            }
        }, VOL));

        public final int id;
        public final String path;
        public final sound sound;
        public final String name;

        /**
         * path and name are copied once here, so load(sound) changing the sound's path or name
         * leaves ID.path and ID.name with the declared values.
         */
        ID(int id, sound sound) {
            this.id = id;
            this.sound = sound;
            this.path = sound.getPath();
            this.name = sound.getName();
        }


        /**
         * All declared ids lie in 0..91, so the narrowing cast keeps their value. An id above 127
         * would wrap to a negative byte, and resolveFile would then look up that negative value
         * and not find it.
         */
        public byte getId() {
            return (byte)this.id;
        }

        /**
         * Linear scan over the constants; returns null when no constant has this id.
         */
        public static ID valueOfID(int id) {
            for (ID idx : values()) {
                if (idx.id == id)
                    return idx;
            }
            return null;
        }

        /**
         * Returns the shared sound object of the matching constant, or null for an unknown id.
         */
        public static sound getSoundByID(int id) {
            for (ID idx : values())
                if(idx.id == id)
                    return idx.sound;
            return null;
        }
        
    }

    /**
     * This class exists as an atomic entity for loading all the sounds we need.
     *
     * @param app The application on which to attach this sound system.
     */
    public D20Sound(AbstractApp<?> app) {
        this._firstLoad = true;
        this._app = app;
        this._isSoundOn = true;
        this._mapSounds = new HashMap();
        this._queueSound = new SoundQueue();
    }

    /**
     * Sets whether or not sound is enabled.
     *
     * @param on The desired state of sound. True enables sounds, False disables them.
     */
    public void setOn(boolean on) {
        this._isSoundOn = on;
    }

    /**
     * Returns if sound is enabled.
     *
     * @return True if sounds are currently enabled, False otherwise.
     */
    public boolean isOn() {
        return this._isSoundOn;
    }

    /**
     * Copies the files, volume, name, fallback and path of the given sound into the registered sound with the same ID.
     *
     * @param snd The Sound to load
     */
    public void load(sound snd) {
        this._mapSounds.put(snd.ID, snd.files);
        // snd.ID must match a declared ID. loadSoundsDM discards entries that throw here.
        sound s = ID.getSoundByID(snd.ID);
        // After this the registered sound holds snd's own list object rather than a copy, so later
        // edits to either list show up in both. The clear only empties the list the registered
        // sound held before.
        s.getFiles().clear();
        s.setFiles(snd.getFiles());
        s.setVolume(snd.getVolume());
        s.setName(snd.getName());
        s.setFallback(snd.getFallback());
        s.setPath(snd.getPath());

    }

    /**
     * Puts a filename and the D20Sound ID into the `_mapSounds` collection.
     *
     * @param name The name of the file
     * @param id   The ID of the sound category.
     */
    public void load(int id, String name) {
        this._mapSounds.put(new Integer(id), name);
        sound snd = ID.getSoundByID(id);
        snd.getFiles().clear();
        // The enum constants are shared by every D20Sound instance, so this changes the files for
        // all of them.
        snd.getFiles().add(name);
    }

    /**
     * Load category of sounds.
     *
     * @param id    The category to load to
     * @param names The file to set the sound to.
     */
    public void load(int id, String[] names) {
        this._mapSounds.put(new Integer(id), names);
        sound snd = ID.getSoundByID(id);
        snd.getFiles().clear();
        for (int i = 0; i < names.length; i++) snd.getFiles().add(names[i]);
    }

    public void loadSoundsDM() {
        if (this._app instanceof DM) {
            // The preference is expected to be a list of sound objects. Other entries are skipped,
            // entries that throw while loading are dropped, and a missing or empty list resets
            // every sound to its default files.
            ArrayList soundMap = (ArrayList) this._app.accessPreferences().accessObject("useCustomSounds");
            if (soundMap != null && !soundMap.isEmpty()) {
                for (Object o : soundMap)
                    if (o instanceof sound) {
                        sound s = (sound) o;
                        try {
                            this.load(s);
                        } catch (Exception e) {
                        }
                    }
            } else this.resetSoundMap();
        }
    }

    /**
     * The list holds the live sound objects of the enum constants, not copies, so changes a caller
     * makes to them change what plays. The order differs from declaration order, with MISS and
     * CRIT_MISS placed before the two crit sounds.
     */
    public ArrayList getSoundMap() {
        ArrayList sounds = new ArrayList();
        sounds.add(ID.CANCEL.sound);
        sounds.add(ID.DICE.sound);
        sounds.add(ID.CHAT.sound);
        sounds.add(ID.NEXT_IN_INIT.sound);
        sounds.add(ID.NEW_IN_INIT.sound);
        sounds.add(ID.MOVEMENT.sound);
        sounds.add(ID.INIT_MODE.sound);
        sounds.add(ID.FREE_MODE.sound);
        sounds.add(ID.ATTACK.sound);
        sounds.add(ID.MISS.sound);
        sounds.add(ID.CRIT_MISS.sound);
        sounds.add(ID.POSSIBLE_CRIT.sound);
        sounds.add(ID.CONFIRMED_CRIT.sound);
        sounds.add(ID.CAST_SPELL.sound);
        sounds.add(ID.DEAL_DAMAGE.sound);
        sounds.add(ID.HEAL_DAMAGE.sound);
        sounds.add(ID.DESTROY_CREATURE.sound);
        sounds.add(ID.KILL_CREATURE.sound);
        sounds.add(ID.LOG_ON.sound);
        sounds.add(ID.LOG_OFF.sound);
        return sounds;
    }

    public void setSoundMap(ArrayList map) {
        for (Object entry : map) {
            try {
                if (entry instanceof sound) {
                    sound snd = (sound) entry;
                    // Only the file list is copied. Volume, name, path and fallback of the
                    // registered sound stay as they were, unlike load(sound).
                    this.load(snd.ID, snd.getFiles().toArray(new String[snd.getFiles().size()]));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * This function just conveniently resets the sound map to defaults
     */
    public void resetSoundMap() {
        // Only the file lists are reset; volume, path and fallback keep whatever load(sound) last
        // set.
        this._mapSounds.clear();
        this.load(ID.CANCEL.id, "cancel.wav");
        this.load(ID.DICE.id, new String[]{"dice1.wav", "dice2.wav", "dice3.wav"});
        this.load(ID.CHAT.id, "chat.wav");
        this.load(ID.NEXT_IN_INIT.id, "nextInit.wav");
        this.load(ID.NEW_IN_INIT.id, "newInit.wav");
        this.load(ID.MOVEMENT.id, "movement.wav");
        this.load(ID.INIT_MODE.id, "initMode.wav");
        this.load(ID.FREE_MODE.id, "freeMode.wav");
        this.load(ID.ATTACK.id, "attack.wav");
        this.load(ID.MISS.id, new String[]{"missedAttack1.wav", "missedAttack2.wav", "missedAttack3.wav",
                "missedAttack4.wav"});
        this.load(ID.CRIT_MISS.id, "critMiss.wav");
        this.load(ID.POSSIBLE_CRIT.id, "possibleCrit.wav");
        this.load(ID.CONFIRMED_CRIT.id, "confirmCrit.wav");
        this.load(ID.CAST_SPELL.id, "castSpell.wav");
        this.load(ID.DEAL_DAMAGE.id, "takeDamage.wav");
        this.load(ID.HEAL_DAMAGE.id, "healDamage.wav");
        this.load(ID.DESTROY_CREATURE.id, "creatureDeath.wav");
        this.load(ID.KILL_CREATURE.id, "killCreature.wav");
        this.load(ID.LOG_ON.id, "logOn.wav");
        this.load(ID.LOG_OFF.id, "logOff.wav");
    }

    /**
     * Boot method to queue the sound for playing.
     *
     * @param id The sound to play.
     */
    public void play(byte id) {
        // While sound is off, ids are dropped rather than queued, so nothing plays later when
        // sound is turned back on.
        if (this._isSoundOn) this._queueSound.addForDispatching(new Byte(id));
    }

    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * The SoundQueue is a ThreadedQueue specifically for D20Sound. It resolves each queued sound ID to a file and
     * plays it through a JavaFX MediaPlayer.
     */
    private class SoundQueue extends ThreadedQueue {

        private SoundQueue() {
            super("SoundQueue");
        }

        protected void dispatch(Object obj) {
            ExecutorService srv = Rules.getInstance().getFixedThreadPool("SoundQueue", 5, null);
            if (obj == null) return;
            byte id = ((Byte) obj).byteValue();

            boolean useThreading = false;
            // The first dispatch after construction always takes the original path, whatever
            // altSound says. The flag is then cleared, so altSound is only consulted from the
            // second sound on.
            if (_firstLoad) {
                if (useThreading) {
                    final byte idFinal = id;
                    Runnable r = () -> {
                        playSoundOriginal(idFinal);
                    };

                    srv.execute(r);
                } else {
                    playSoundOriginal(id);
                }

                _firstLoad = false;
                return;
            }

            boolean altSounds = false;
            // Without an app or preferences, the original path is used.
            if (_app != null && _app.accessPreferences() != null) {
                altSounds = _app.accessPreferences().accessBoolean("altSound");
            }

            if (altSounds) {
                // Unlike playSoundOriginal, this path does not catch exceptions from resolveFile,
                // so an unknown id or a sound with no files throws out of dispatch.
                final File soundFile = resolveFile(id);
                if (soundFile.isFile()) {
                    if (useThreading) {
                        Runnable r = () -> {
                            playSoundLeet(soundFile);
                        };

                        srv.execute(r);
                    } else {
                        playSoundLeet(soundFile);
                    }
                } else
                    LoggingManager.warn(D20Sound.class, "Missing sound: " + soundFile.getAbsolutePath());
            } else {
                if (useThreading) {
                    final byte idFinal = id;
                    Runnable r = () -> {
                        playSoundOriginal(idFinal);
                    };

                    srv.execute(r);
                } else {
                    playSoundOriginal(id);
                }
            }
        }

        private void playSoundLeet(File soundFile) {
            try {
                String path = soundFile.getAbsolutePath();
                path = path.replace("\\", "/").replaceAll(" ", "%20");
                String url = "file:///" + path; // prefix required by JavaFX
                // Dispose of previous sound player, if it exists
                if (_mediaPlayer != null) {
                    // Only one player is kept, so starting a new sound disposes of and cuts off
                    // the one still playing.
                    _mediaPlayer.dispose();
                }
                // Instantiate new sound player and play
                _mediaPlayer = new MediaPlayer(new Media(url));
                // Set volume level properly for JavaFX (on range of 0.0 - 1.0)
                // This D20Sound object tracks volume on range of 0 - 100.
                _mediaPlayer.setVolume(_volume / 100f);
                _mediaPlayer.setCycleCount(1);
                _mediaPlayer.play();
            } catch (Exception e) {
                LoggingManager.warn(D20Sound.class, "Failed to play sound: " + soundFile.getAbsolutePath() + " " + e);
            }
        }


        private void playSound(File soundFile) {
        }

        private File resolveFile(byte id) {
            sound sound = ID.getSoundByID(new Integer(id));
            _volume = sound.getVolume();
            String filename;
            if (!sound.getFiles().isEmpty())
                filename = sound.getFiles().get(Dice.roll(1, sound.getFiles().size()) - 1);
            else if (!sound.getFallback().isEmpty())
                filename = sound.getFallback();
            else
                throw new IllegalArgumentException("No valid sound files found for " + sound.getName());

            // path and filename are joined with no separator, so path must end with "/", as all
            // declared paths do. The path is resolved against the working directory.
            return new File(sound.getPath() + filename);
        }

        /**
         * Resolves the file for the given sound and plays it through a JavaFX MediaPlayer. Logs a warning and skips
         * playback if the file can't be resolved.
         *
         * @param id a byte denoting the sound to be played
         */
        private void playSoundOriginal(byte id) {
            File soundFile = null;
            try {
                soundFile = resolveFile(id);
            } catch (Exception e) {
                LoggingManager.warn(this.getClass(), "Failed to load sound file");
                return;
            }
            if (soundFile == null) return;
            try {
                String path = soundFile.getAbsolutePath();
                path = path.replace("\\", "/").replaceAll(" ", "%20");
                String url = "file:///" + path; // prefix required by JavaFX
                // Dispose of previous sound player, if it exists
                if (_mediaPlayer != null) {
                    _mediaPlayer.dispose();
                }
                // Instantiate new sound player and play
                _mediaPlayer = new MediaPlayer(new Media(url));
                // Set volume level properly for JavaFX (on range of 0.0 - 1.0)
                // This D20Sound object tracks volume on range of 0 - 100.
                _mediaPlayer.setVolume(_volume / 100f);
                _mediaPlayer.setCycleCount(1);
                _mediaPlayer.play();
            } catch (Exception e) {
                LoggingManager.warn(D20Sound.class, "Failed to play sound: " + soundFile.getAbsolutePath() + " " + e);
            }
        }

        protected void handleThreadException(Throwable t) {
            LoggingManager.severe(SoundQueue.class, "Unexpected exception", t);
        }
    }
}
