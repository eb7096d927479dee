package unnamed;

import ca.jamdat.flight.J2MEApp;

import javax.microedition.midlet.MIDlet;

public class GameScene extends Controller
{
    /**
     * Screen 16 animation built in load from library item 30; outside intro phase 1 it starts with
     * the message, in phase 1 it starts when the message reports 1000, and in both cases it
     * reports 1002 back to handleEvent.
     */
    public Sequence slideSequence;
    /**
     * Flag whose meaning depends on screenType: on screen 11 a one-shot request to play sound 0,
     * on the race screen whether the replay runs live, on 16 whether the left softkey is offered,
     * on 14 the option setting kept for a cancel, on 18 whether menu and buttons are usable, and
     * on score cards which right softkey action is used.
     */
    public boolean active;
    /**
     * Set only by initWithViews; refreshView redraws the current view when it is set and applies a
     * new GameObject(11) to it otherwise.
     */
    public boolean hasViews;
    public Sequence stage2Sequence;
    public Controller tipPanel;
    /**
     * Resource library id given to init; loadLibrary loads it and marks it current, and release
     * unloads it only when another id has become current.
     */
    public int libraryId;
    public Sequence overviewSequence;
    public Controller leftSoftkey;
    /**
     * viewWidth, viewHeight, viewX and viewY copy the bounds of library item 37 during the race
     * screen's load; attachRaceView places the race view with them.
     */
    public short viewWidth;
    /**
     * Chooses the behaviour of almost every method; each constructor stores it before calling
     * init.
     */
    public byte screenType;
    /**
     * Library loaded for libraryId; update waits for its loadState to reach 6 before building the
     * scene from its items.
     */
    public ObjectReader library;
    public Text bodyText;
    public Sequence barSequence;
    public GameCanvas raceView;
    public Controller rootPanel;
    /**
     * Scene below this one; attachToStack uses it as the target unless stackMode is 1, and the
     * -116 and -117 stack messages walk this chain.
     */
    public GameScene parentScene;
    /**
     * Cleared by init and by handleCommonAction right after it is copied, so it is 0 whenever
     * setMode runs from there.
     */
    public int pendingAction;
    public Controller highlight;
    /**
     * Menu index that saveState stores and initMenu restores; the screen 18 constructor form uses
     * it as the right softkey action, and updateRpm reuses it as the last table frame that still
     * had hits.
     */
    public int savedIndex;
    /**
     * Key track for the screen 16 progress bar, made in setup with two keys and dropped on unload.
     */
    public short[] keyframes;
    /**
     * Copy of the two part slots taken when the profile screen opens in view mode, so action -109
     * can put them back.
     */
    public GameObject savedParts;
    /**
     * Overloaded value: the selected view index on view screens, elapsed milliseconds on screens
     * 11 and 19, a library item id on screens 4, 10 and 17, a text offset on screen 5, and the
     * initial menu selection on 18.
     */
    public int value;
    public Controller viewFrame;
    /**
     * Shared label from library 13 showing the player name; initLabels attaches it for every
     * library except 29 and release detaches it.
     */
    public Label nameLabel;
    public Label leftLabel;
    /**
     * -1 keeps the bodyText already held; 20 switches screen 18 into its special layout.
     */
    public int bodyTextId;
    public Label hintLabel;
    public int rightTextId;
    public Sequence flashSequence;
    /**
     * On screen 14, true when the name and view may be edited; on screens 4 and 17, set by
     * expandSelection so a second setup keeps the selected card.
     */
    public boolean editMode;
    public int leftTextId;
    public Sequence stage3Sequence;
    public Node menu;
    /**
     * Step of the screen 11 splash (0 waiting, 2 and 3 timed, 4 closing) or, on screen 16, the
     * mode given to the constructor, where 1 runs the intro chain and 3 picks a stage message.
     */
    public byte phase;
    public Controller rightSoftkey;
    public short viewY;
    public Sequence stage4Sequence;
    public boolean highlightVisible;
    public Sequence stage1Sequence;
    public Sequence messageSequence;
    /**
     * Six per-view part records on screen 14, created in load; the part actions write into the
     * entry at value.
     */
    public GameObject[] profiles;
    public int leftButtonAction;
    public short viewX;
    /**
     * Raised by selectView and cleared by update once the newly loaded view reports ready.
     */
    public boolean viewChanged;
    public Sequence finalSequence;
    public short viewHeight;
    /**
     * Last direction key seen by the -120 handler, so repeating the same key moves the gas level
     * twice as far; screen 18 also uses it as the right button action, and race key presses reset
     * it to 0.
     */
    public int keyState;
    /**
     * 0 after init, 1 while setup runs, 3 once the scene is usable, 6 after release;
     * expandSelection and the name editor act only at 3.
     */
    public int loadState;
    public Label rightLabel;
    public int titleTextId;
    public Sequence fadeSequence;
    public Label extraLabel;
    /**
     * Six view objects made by createViews; selectView unloads the old entry and loads the library
     * named by the new entry's amount.
     */
    public GameObject[] views;
    public int leftAction;
    public Label headerLabel;
    public Label messageLabel;

    /**
     * Drops the race screen's sequences when a child scene is released through the -119 stack
     * message; only overviewSequence is disposed, the four stage cards are just unreferenced, and
     * overviewSequence must be non-null because it is dereferenced first.
     */
    public final void releaseSequences()
    {
        overviewSequence.dispose();
        overviewSequence = null;
        stage1Sequence = null;
        stage2Sequence = null;
        stage3Sequence = null;
        stage4Sequence = null;
    }

    /**
     * Switches the shown view: the root returns to the canvas, the old entry at value is unloaded,
     * the new entry's library (its amount) is loaded, and viewChanged plus the spinner let update
     * show it once it reports ready.
     */
    public final void selectView(int index)
    {
        GameObject.app.canvas.replaceRoot(GameObject.app.canvas);
        // Uses the old index, so value must already name a created entry.
        views[this.value].unload();
        this.value = index;
        GameObject view = views[this.value];
        int libraryIndex = view.amount;
        view.library = GameObject.app.canvas.resources.load(libraryIndex, true);
        viewChanged = true;
        showSpinner(true);
    }

    /**
     * Constructor for screen 18 dialogs: stores the title, body and softkey texts and actions that
     * setup and updateSoftkeys read later, with savedIndex as the right softkey action and value
     * as the initial menu selection.
     */
    public GameScene(int titleTextId, int bodyTextId, int leftTextId, int leftAction, int rightTextId, int savedIndex, boolean active, int leftButtonAction, int keyState, int value, int screenType)
    {
        super(1);
        this.screenType = (byte) screenType;
        // Library 22 holds the dialog layout; handleSceneEvent treats a -118 with param 1 on this
        // library specially by passing it to the parent scene.
        init(22);
        this.titleTextId = titleTextId;
        this.bodyTextId = bodyTextId;
        this.leftTextId = leftTextId;
        this.leftAction = leftAction;
        this.rightTextId = rightTextId;
        this.savedIndex = savedIndex;
        this.active = active;
        this.leftButtonAction = leftButtonAction;
        this.keyState = keyState;
        this.value = value;
    }

    /**
     * Screen 14 gets library 25 with a view array and six profile slots, the flag becoming
     * editMode; any other type gets library 23 with the flag as active and value 16.
     */
    public GameScene(boolean flag, int screenType)
    {
        super(1);
        this.screenType = (byte) screenType;
        if (screenType != 14)
        {
            init(23);
            active = flag;
            value = 16;
            return;
        }
        initWithViews(25);
        profiles = new GameObject[6];
        editMode = flag;
    }

    /**
     * Screens built with a phase use library 26 with views; on screen 16 the phase chooses between
     * the intro chain (1) and the plain progress display.
     */
    public GameScene(byte phase, int screenType)
    {
        super(1);
        this.screenType = (byte) screenType;
        initWithViews(26);
        this.phase = phase;
    }

    /**
     * The right softkey takes savedIndex as its action, so this is meaningful only in the dialog
     * constructor form; an action of 0 leaves that side blank and disabled.
     */
    public final void updateSoftkeys()
    {
        setSoftkey(0, (Text) library.item(leftTextId), leftAction);
        setSoftkey(1, (Text) library.item(rightTextId), savedIndex);
    }

    /**
     * Writes three text rows into the table at library item 4: children 0 to 2 get texts, and
     * children 4 and 5 get the numbers for rows 1 and 2, since row 0 has no number.
     */
    public final void fillScoreSummary()
    {
        GameCanvas game = GameObject.app.canvas;
        GameObject race = game.race;
        int total = race.player().scores.score;
        Controller table = (Controller) library.item(4);
        int[] numbers = new int[3];
        Text[] texts = new Text[3];
        for (int i = 0; i < 3; i++)
        {
            texts[i] = new Text();
        }
        GameObject records = game.records;
        int bestMissing;
        // records.stage of -1 means no best value is stored; otherwise the best row shows
        // records.stage.
        if (records.stage != -1)
            bestMissing = 0;
        else
            bestMissing = 1;
        // A value of -1, set by the screen 10 constructor, is replaced once by a title id: 13 when
        // the profile is enabled, else 14 when its option is set, else 16.
        if (value == -1)
        {
            int textId = 16;
            if (GameObject.app.canvas.records.profile.enabled)
                textId = 13;
            else if (GameObject.app.canvas.records.profile.option)
                textId = 14;
            value = textId;
        }
        // The prefix at item 15 goes in front of the title only while the profile option is off.
        if (!GameObject.app.canvas.records.profile.option)
        {
            Text prefix = (Text) library.item(15);
            texts[0].append(prefix);
        }
        Text title = (Text) library.item(value);
        texts[0].append(title);
        Text scoreLabel = (Text) library.item(7);
        texts[1].set(scoreLabel);
        numbers[1] = total;
        // With a stored best, row 0 is set from item 9 and row 2 from item 10 with records.stage;
        // without one, row 2 uses item 8 and the records value indexed by the race score.
        if (bestMissing == 0)
        {
            int best = records.stage;
            Text extra = (Text) library.item(9);
            texts[0].set(extra);
            Text bestLabel = (Text) library.item(10);
            texts[2].set(bestLabel);
            numbers[2] = best;
        }
        else
        {
            Text bestLabel = (Text) library.item(8);
            texts[2].set(bestLabel);
            numbers[2] = records.values[race.scores.score];
        }
        // row runs 0 to 2 while column runs 3 to 5; the column != 3 test skips the number cell on
        // row 0, so numbers land in children 4 and 5.
        int row = 0;
        int column = 3;
        while (row < 3)
        {
            ((Label) table.child(row)).setText(new Text(texts[row]));
            if (column != 3)
                ((Label) table.child(column)).setText(new Text(numbers[row]));
            row++;
            column++;
        }
    }

    /**
     * Persists settings: a pending change flagged by saved.enabled is written and the flag
     * cleared, then a marked save is committed through the canvas.
     */
    public final void flushSettings()
    {
        GameCanvas game = GameObject.app.canvas;
        if (game.saved.enabled)
        {
            game.saved.write();
            game.saved.enabled = false;
        }
        if (game.saved.marked)
            game.commitSave();
    }

    /**
     * Turns one score-card cell into text: -1 is blank, 10 shows X, 11 shows /, 12 uses library
     * item 18, anything else prints the number, so 7 prints 7.
     */
    public final Text digitText(int digit)
    {
        switch (digit)
        {
            case -1:
                return GameObject.encodeText(" ");
            case 10:
                return GameObject.encodeText("X");
            case 11:
                return GameObject.encodeText("/");
            case 12:
                return new Text((Text) library.item(18));
            default:
                return new Text(digit);
        }
    }

    /**
     * Sets one softkey's label, enabled state and action; side 0 is left and any other value
     * right. An action of 0 shows an empty label and disables the key; the action is narrowed to a
     * byte, so codes must fit -128 to 127.
     */
    public final void setSoftkey(int side, Text text, int action)
    {
        Text label = new Text();
        boolean enabled;
        if (action == 0)
            enabled = false;
        else
            enabled = true;
        boolean shown = enabled;
        if (enabled)
            label.set(text);
        if (side == 0)
        {
            leftLabel.setText(label);
            leftSoftkey.setEnabled(shown);
            leftSoftkey.action = (byte) action;
            return;
        }
        rightLabel.setText(label);
        rightSoftkey.setEnabled(shown);
        rightSoftkey.action = (byte) action;
    }

    /**
     * Moves from the stage 1 card to the stage 2 card with sound 2; mode 0 plays the transition,
     * any other mode (restoreStage passes 1) applies the card without play and with the reverse
     * flag set.
     */
    public final void showStage2(int mode)
    {
        Sequence previous = stage1Sequence;
        Sequence current = stage2Sequence;
        boolean play = mode == 0;
        boolean reverse = mode != 0;
        switchSequence(previous, current, (byte) 2, play, reverse);
    }

    /**
     * Loads this scene's library, marks it as the current library so release keeps it loaded, and
     * adds the scene to the foreground so update starts polling its load state.
     */
    public final void loadLibrary()
    {
        ObjectReader libraries = GameObject.app.canvas.resources;
        library = libraries.load(libraryId, true);
        libraries.currentId = libraryId;
        GameObject.app.canvas.addToForeground(this);
    }

    /**
     * True when the current race's scores report complete; setup uses it to decide whether the
     * best-score card is offered.
     */
    public static boolean hasResult()
    {
        if (GameObject.app.canvas.race.scores.isComplete())
            return true;
        return false;
    }

    /**
     * Binds the library's root objects, then creates the six view entries; value takes the saved
     * selection so the later selectView call in setup loads that view.
     */
    public final void createViews()
    {
        bindRoot();
        views[0] = new GameObject(10);
        views[3] = new GameObject(18);
        views[1] = new GameObject(30);
        views[4] = new GameObject(21);
        views[2] = new GameObject(33);
        views[5] = new GameObject(0);
        value = GameObject.app.canvas.settings.selection;
    }

    /**
     * Runs one card transition: the sound is triggered on the overview, the previous card stops,
     * and the current card is either animated or set directly.
     */
    public final void switchSequence(Sequence previous, Sequence current, byte sound, boolean play, boolean reverse)
    {
        overviewSequence.trigger(sound);
        if (previous != null)
            previous.stop();
        // Playing a card whose mode is not 1 recomputes its scroll, then plays its select node
        // (phase 1), else shows its overlay, else plays its scroll node from scrollOffset (phase
        // 3), in that order of preference.
        if (play)
        {
            if (current.mode != 1)
            {
                current.updateScroll(reverse);
                if (current.selectNode != null)
                {
                    GameObject.play(current.selectNode, 0);
                    current.phase = 1;
                    return;
                }
                if (current.overlayNode != null)
                {
                    current.showOverlay();
                    return;
                }
                GameObject.play(current.scrollNode, current.scrollOffset);
                current.phase = 3;
                return;
            }
            if (current.mode != 1)
            {
                current.setupOverlay(reverse);
                return;
            }
            // A card in mode 1 is finished with the reverse flag instead of animating, whether or
            // not play was asked.
            current.finish(reverse);
            return;
        }
        // Without play, a card in any mode other than 1 only sets up its overlay.
        if (current.mode != 1)
        {
            current.setupOverlay(reverse);
            return;
        }
        current.finish(reverse);
    }

    /**
     * Returns the card for race.stage 1 to 4; any other stage falls back to the stage 1 card, so
     * callers check the stage range themselves where it matters.
     */
    public final Sequence currentStageSequence()
    {
        switch (GameObject.app.canvas.race.stage)
        {
            case 1:
                return stage1Sequence;
            case 2:
                return stage2Sequence;
            case 3:
                return stage3Sequence;
            case 4:
                return stage4Sequence;
            default:
                return stage1Sequence;
        }
    }

    /**
     * Attaches the scene to the stack and takes its root panel, menu and two softkeys from the
     * loaded library; cursor is reset to 0 before the four item(-1) lookups, whose results are
     * cast in this fixed order, and the root panel then joins this scene.
     */
    public final void bindRoot()
    {
        attachToStack();
        GameObject.app.canvas.replaceRoot(GameObject.app.canvas);
        library.cursor = 0;
        rootPanel = (Controller) library.item(-1);
        menu = (Node) library.item(-1);
        leftSoftkey = (Controller) library.item(-1);
        rightSoftkey = (Controller) library.item(-1);
        rootPanel.setParent(this);
    }

    /**
     * Advances the screen 11 splash to newPhase and restarts the value timer; the old root panel
     * is detached only once a phase has been shown, because at phase 0 none has been placed by
     * this method.
     */
    public final void setPhase(byte newPhase)
    {
        GameCanvas game = GameObject.app.canvas;
        value = 0;
        if (phase != 0)
        {
            rootPanel.setVisible(false);
            rootPanel.setParent((Controller) null);
        }
        switch (newPhase)
        {
            // Phase 2 shows item 0 of the splash library.
            case 2:
                rootPanel = (Controller) library.item(0);
                break;
            // Phase 3 swaps library 14 for 15, writes the player name into item 1, loads audio
            // bank 1 and sets active so the next update plays sound 0 once.
            case 3:
                game.resources.unload(14);
                rootPanel = null;
                library = game.resources.load(15, true);
                rootPanel = (Controller) library.item(0);
                ((Label) library.item(1)).setText(GameObject.encodeText(game.playerName));
                game.audio.loadBank(1);
                active = true;
                break;
            // Phase 4 keeps the current panel; update unloads the scene on a following frame.
            default:
                break;
        }
        // The chosen panel is reattached and shown, so it must be non-null here, which is why
        // phase 3 loads its replacement first.
        rootPanel.setParent(this);
        rootPanel.setVisible(true);
        phase = newPhase;
    }

    /**
     * Screen 16 softkeys from phase: 0 shows only the right key with action 1; 1 shows the left
     * key with action 87 only while active; 2 and 3 show the left key with 86 or 33. A hidden key
     * is also disabled.
     */
    public final void updatePhaseSoftkeys()
    {
        boolean leftOn = true;
        boolean rightOn = true;
        int leftCommand = 0;
        int rightCommand = 0;
        switch (phase)
        {
            case 0:
                leftOn = false;
                rightCommand = 1;
                break;
            case 1:
                if (!active)
                    leftOn = false;
                else
                    leftCommand = 87;
                rightOn = false;
                break;
            case 2:
                leftCommand = 86;
                rightOn = false;
                break;
            case 3:
                leftCommand = 33;
                rightOn = false;
                break;
            default:
                break;
        }
        leftSoftkey.action = (byte) leftCommand;
        leftSoftkey.setEnabled(leftOn);
        leftSoftkey.setVisible(leftOn);
        rightSoftkey.action = (byte) rightCommand;
        rightSoftkey.setEnabled(rightOn);
        rightSoftkey.setVisible(rightOn);
    }

    /**
     * Handles actions shared by all screens and returns false for any code it does not list, so
     * callers can fall back.
     */
    public final boolean handleCommonAction(int action)
    {
        GameCanvas game = GameObject.app.canvas;
        boolean handled = true;
        switch (action)
        {
            case 1:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 40:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 56:
            case 58:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 75:
            case 78:
            case 79:
            case 80:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            {
                // Navigation actions become a canvas mode; pendingAction is copied and cleared
                // first, so it reads 0 during setMode.
                pendingAction = action;
                int next = pendingAction;
                pendingAction = 0;
                GameObject.app.canvas.setMode(next);
                break;
            }
            // Action 5 replays the action of the selected menu entry.
            case 5:
            {
                Controller list = (Controller) menu;
                handleAction((int) list.item(list.selectedIndex).action);
                break;
            }
            // Action 6 marks no game in progress, sets game state 0 and ends the game.
            case 6:
                game.gameInProgress = false;
                game.gameState = 0;
                game.endGame();
                break;
            case 8:
                expandSelection();
                break;
            // Action 9 runs whatever action the left softkey carries.
            case 9:
                handleAction((int) leftSoftkey.action);
                break;
            // Action 25 marks the save when allowed and commits it, sends -116 to the top scene
            // once while not already paused, then calls midlet.c().
            case 25:
            {
                GameObject saveData = game.saved;
                if (GameObject.canSave())
                    saveData.marked = true;
                game.commitSave();
                GameCanvas root = GameObject.app.canvas;
                // The paused flag keeps the -116 dispatch to a single time even if this path runs
                // again.
                if (!root.paused)
                {
                    Node top = root.topScene;
                    if (top != null)
                        top.dispatchEvent(top, -116, -1);
                    root.paused = true;
                }
                GameObject.midlet.c();
                break;
            }
            // Action 69 tries the browser path only when midlet.a() returns 2 or 3, reading the
            // MoreGames_WAP_URI and Browser-Launch-Enabled application properties; only an exact
            // "1" allows it.
            case 69:
            {
                J2MEApp midlet = GameObject.midlet;
                int launched;
                if (midlet.a() != 2 && midlet.a() != 3)
                {
                    launched = 0;
                }
                else
                {
                    String uri = ((MIDlet) midlet).getAppProperty("MoreGames_WAP_URI");
                    String launchFlag = ((MIDlet) midlet).getAppProperty("Browser-Launch-Enabled");
                    int allowed;
                    if (launchFlag != null && launchFlag.equals("1"))
                        allowed = 1;
                    else
                        allowed = 0;
                    int opened = 0;
                    if (allowed != 0 && uri != null)
                    {
                        // Any Throwable from the hand-off is swallowed, leaving opened at 0 so the
                        // fallback action runs.
                        try
                        {
                            midlet.c = true;
                            midlet.a = uri;
                            midlet.c();
                            opened = 1;
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                    launched = opened;
                }
                // Without a launch, a canvas score of 3 routes to action 43; every other outcome
                // goes to action 40.
                if (launched == 0 && game.score == 3)
                {
                    handleAction(43);
                    break;
                }
                handleAction(40);
                break;
            }
            // Actions 72 and 73 silence audio and mark the save when allowed; 72 then runs 40,
            // while 73 resets the race and runs 58.
            case 72:
            {
                GameObject.silence();
                GameObject saveData = game.saved;
                if (GameObject.canSave())
                    saveData.marked = true;
                handleAction(40);
                break;
            }
            case 73:
            {
                GameObject.silence();
                GameObject saveData = game.saved;
                if (GameObject.canSave())
                    saveData.marked = true;
                game.race.reset();
                handleAction(58);
                break;
            }
            // 100 turns sound on and 101 off; the setting is flagged dirty for flushSettings and
            // action 65 follows.
            case 100:
            case 101:
            {
                GameObject settings = game.settings;
                boolean on;
                if (action == 100)
                    on = true;
                else
                    on = false;
                settings.setSound(on);
                game.saved.enabled = true;
                handleAction(65);
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Prepares the stage 4 card for the player's amount, then transitions from the stage 3 card
     * with sound 4, never reversed.
     */
    public final void showStage4(int mode)
    {
        Sequence card = stage4Sequence;
        int mech = GameObject.app.canvas.race.player().amount;
        SceneNode track;
        // Amount 0 scrolls the primary node, any other amount the fade node.
        if (mech == 0)
            track = card.primaryNode;
        else
            track = card.fadeNode;
        card.scrollNode = track;
        Label gearLabel1 = card.progressBar;
        short[] frames1;
        // For amount 0 or 1 the two gear labels get opposite tables (0 gives label 1 the grade
        // table and label 2 the shade table); any other amount gives both the shade table. The two
        // shift labels follow the same rule with the colour and level tables.
        if (mech == 0)
            frames1 = card.gradeTable;
        else
            frames1 = card.shadeTable;
        gearLabel1.setIcon(frames1);
        Label gearLabel2 = card.musicBar;
        short[] frames2;
        if (1 == mech)
            frames2 = card.gradeTable;
        else
            frames2 = card.shadeTable;
        gearLabel2.setIcon(frames2);
        Label shiftLabel1 = card.hintBox;
        short[] icons1;
        if (mech == 0)
            icons1 = card.colorTable;
        else
            icons1 = card.levelTable;
        shiftLabel1.setIcon(icons1);
        Label shiftLabel2 = card.title;
        short[] icons2;
        if (1 == mech)
            icons2 = card.colorTable;
        else
            icons2 = card.levelTable;
        shiftLabel2.setIcon(icons2);
        Sequence previous = stage3Sequence;
        Sequence current = stage4Sequence;
        boolean play = mode == 0;
        switchSequence(previous, current, (byte) 4, play, false);
    }

    /**
     * Clears replay state: the timer in value, the last-hit frame in savedIndex, the current and
     * previous frames, the HUD and the live flag.
     */
    public final void resetRace()
    {
        value = 0;
        savedIndex = 0;
        leftTextId = 0;
        rightTextId = 0;
        raceView.hud.setVisible(false);
        active = false;
    }

    /**
     * Sets the left softkey label from a library text and enables the key without touching its
     * action.
     */
    public final void showLeftText(int textId)
    {
        Text text = (Text) library.item(textId);
        leftLabel.setText(text);
        leftSoftkey.setEnabled(true);
    }

    /**
     * Rebuilds the race screen for the stored race.stage by replaying each finished card without
     * animation (mode 1), then moves on to the run, the result view or action 52 for stages 5, 6
     * and 8.
     */
    public final void restoreStage()
    {
        GameObject race = GameObject.app.canvas.race;
        activate();
        resetRace();
        raceView.showPins(GameObject.app.canvas.race.record());
        int stage = race.stage;
        // race.packed holds one byte per card: bits 24-31 the stage 1 level, 16-23 stage 2, 8-15
        // stage 3; a packed value of 0x80402000 restores 128, 64 and 32.
        if (race.stage >= 1 && race.stage <= 4)
        {
            if (1 <= stage)
            {
                // Masking with ~0xffffff then shifting is an arithmetic shift, so the trailing &
                // 0xff is what keeps a top byte of 0x80 or more positive.
                stage1Sequence.level = (race.packed & ~0xffffff) >> 24 & 0xff;
                showStage1(1);
            }
            if (2 <= stage)
            {
                stage2Sequence.setValue((race.packed & 0xff0000) >> 16);
                showStage2(1);
            }
            if (3 <= stage)
            {
                stage3Sequence.setValue((race.packed & 0xff00) >> 8);
                showStage3(1);
            }
            if (4 <= stage)
                showStage4(1);
        }
        // Stages 5 and beyond stop all four cards; stage 7 gets nothing more here.
        if (5 <= stage)
        {
            stage1Sequence.stop();
            stage2Sequence.stop();
            stage3Sequence.stop();
            stage4Sequence.resetTrack();
            stage4Sequence.stop();
        }
        if (5 == stage)
            startRun();
        else if (6 == stage)
            showResultView();
        else if (8 == stage)
            handleAction(52);
        // The replay position returns to frame 0 whenever a race view exists.
        if (raceView != null)
            updateRpm(0, false);
    }

    /**
     * Shows the stage 1 card: overview cues 7 and 11, left text 95, and the level from the top
     * byte of race.packed passed to setGas with true, before a transition that has no previous
     * card.
     */
    public final void showStage1(int mode)
    {
        GameObject race = GameObject.app.canvas.race;
        overviewSequence.trigger((byte) 7);
        overviewSequence.trigger((byte) 11);
        showLeftText(95);
        int gas = (race.packed & ~0xffffff) >> 24 & 0xff;
        stage1Sequence.level = gas;
        raceView.setGas(stage1Sequence.level, true);
        updateRpm(0, false);
        Sequence card = stage1Sequence;
        boolean play = mode == 0;
        switchSequence(null, card, (byte) 1, play, false);
    }

    /**
     * Prepares labels, then moves savedIndex forward to the first visible menu entry at or after
     * it; at least one visible entry must exist there, since the loop has no upper bound.
     */
    public final void initMenu()
    {
        initLabels();
        Controller list = (Controller) menu;
        while (!list.item(savedIndex).visible)
        {
            savedIndex++;
        }
        list.refresh();
        list.select(savedIndex);
    }

    /**
     * Binds the softkey labels (child 0 of each softkey) and, for every library except 29,
     * attaches the shared header and player-name labels from library 13 to the root panel; it ends
     * by clearing the busy state set while loading.
     */
    public final void initLabels()
    {
        leftLabel = (Label) leftSoftkey.child(0);
        rightLabel = (Label) rightSoftkey.child(0);
        GameCanvas game = GameObject.app.canvas;
        if (libraryId != 29)
        {
            ObjectReader common = GameObject.app.canvas.resources.load(13, true);
            headerLabel = (Label) common.item(5);
            headerLabel.setParent(rootPanel);
            headerLabel.setVisible(true);
            nameLabel = (Label) common.item(9);
            nameLabel.setText(GameObject.encodeText(game.playerName));
            nameLabel.setParent(rootPanel);
            nameLabel.setVisible(true);
        }
        game.setBusy(false);
    }

    /**
     * Moves the replay to a time in ms: the time becomes a frame of the track table, the table
     * poses the title bar and ten button objects for it, and with playing set, audio cues fire for
     * frames crossed since the last call.
     */
    public final void updateRpm(int time, boolean playing)
    {
        // Times above 40000 ms are capped; rightTextId keeps the previous frame so the crossings
        // below can be tested.
        if (time > 40000)
            time = 40000;
        rightTextId = leftTextId;
        GameCanvas game = GameObject.app.canvas;
        GameObject table = game.race.track.table;
        int scaled;
        // scaled is twice the time, saturating at 9383: 1000 gives 2000, 4691 gives 9382, and 4692
        // or more give 9383.
        if (time > 9383 / 2)
            scaled = 9383;
        else
            scaled = 131072 * time >> 16;
        // Dividing by the table step gives the frame, clamped to minValue..maxValue; with step
        // 100, a scaled 2000 becomes frame 20.
        int rpm = scaled / table.step;
        if (rpm > table.maxValue)
            rpm = table.maxValue;
        else if (rpm <= table.minValue)
            rpm = table.minValue;
        leftTextId = rpm;
        GameCanvas view = raceView;
        int shown = leftTextId;
        GameObject chart = GameObject.app.canvas.race.track.table;
        // Posing happens only for a frame past minValue; minValue then moves to it and total
        // shrinks by the same amount, so minValue 10 and frame 20 cut total by 10. The table only
        // moves forward, and a repeated or earlier frame is skipped.
        if (shown > chart.minValue && shown <= chart.maxValue)
        {
            Vector3 position = view.origin;
            Vector3 direction = view.direction;
            // Index 0 poses the title bar and indices 1 to 10 the ten buttons, reusing the view's
            // origin and direction vectors as outputs.
            chart.computePose((byte) 0, shown, position, direction);
            view.titleBar.setPosition(position);
            view.titleBar.setDirection(direction);
            for (int i = 0; i < 10; i++)
            {
                chart.computePose((byte) (i + 1), shown, position, direction);
                GameObject pin = view.buttons[i];
                pin.setPosition(position);
                pin.setDirection(direction);
            }
            chart.total -= shown - chart.minValue;
            chart.minValue = shown;
        }
        if (playing)
        {
            Sequence audio = game.audio;
            GameObject currentTable = GameObject.app.canvas.race.track.table;
            // When the replay reaches a new frame that has hits, savedIndex is pushed to the last
            // hit frame ahead.
            if (leftTextId > savedIndex)
            {
                int start = leftTextId;
                if (currentTable.totals[currentTable.indexOf(start)] > 0)
                {
                    // Remember the last frame where things still hit each other, allowing short gaps
                    int gap = 0;
                    // Each empty frame adds 50 to gap and a hit resets it, so the scan stops after
                    // three empty frames in a row or at maxValue.
                    for (int r = leftTextId; r <= currentTable.maxValue && gap < 150; r++)
                    {
                        if (currentTable.totals[currentTable.indexOf(r)] > 0)
                        {
                            gap = 0;
                            savedIndex = r;
                        }
                        else
                        {
                            gap += 50;
                        }
                    }
                }
            }
            int current = leftTextId;
            // Crossing ballOutFrame (previous frame exclusive, current frame inclusive) halts the
            // alert scene and vibration and ends the call.
            if (table.ballOutFrame > rightTextId && table.ballOutFrame <= current)
            {
                audio.subScene.halt();
                GameObject.stopVibration();
                return;
            }
            // Only a live replay raises the 500 alert when firstHitFrame is crossed.
            if (active)
            {
                int now = leftTextId;
                if (table.firstHitFrame > rightTextId && table.firstHitFrame <= now)
                    audio.alert(500);
            }
        }
    }

    /**
     * Reads the option list in menu entry 2: index 0 turns the option off, any other index on; the
     * race then refreshes with it.
     */
    public final void applyOptionToggle()
    {
        GameObject settings = GameObject.app.canvas.settings;
        boolean on;
        if (((Controller) ((Controller) menu).item(2).child(1)).selectedIndex == 0)
            on = false;
        else
            on = true;
        settings.option = on;
        GameObject.app.canvas.race.refresh();
    }

    /**
     * Puts this scene on the canvas stack according to stackMode, then makes it the canvas root;
     * stackMode is reset to 0, so each mode applies to a single attach.
     */
    public final void attachToStack()
    {
        GameCanvas game = GameObject.app.canvas;
        byte mode = game.stackMode;
        Node target;
        // Mode 1 replaces the top scene; any other mode uses parentScene.
        if (mode == 1)
            target = game.topScene;
        else
            target = parentScene;
        Node previous = target;
        Controller formerParent = null;
        if (target != null)
        {
            // A scene without a parent adopts the target's parent, taking the target's place.
            if (parent == null)
                formerParent = target.parent;
            if (mode == 1)
            {
                // Dispatching -117 with the old top as source makes this scene walk and release
                // the chain from it up to itself before becoming topScene.
                dispatchEvent(previous, -117, -1);
                game.topScene = this;
            }
            else if (mode == 2)
            {
                // Mode 2 detaches the target from its parent.
                previous.setParent((Controller) null);
            }
            if (formerParent != null)
                setParent(formerParent);
        }
        game.level = 0;
        GameObject.app.canvas.replaceRoot(this);
        game.stackMode = 0;
    }

    /**
     * Shows the finished replay: frame 0, gauge mode 1, an unpaused view in view mode 0 and left
     * text 94.
     */
    public final void showResultView()
    {
        updateRpm(0, false);
        GameCanvas view = raceView;
        view.resetGauge((byte) 1);
        view.paused = false;
        view.setView((byte) 0);
        showLeftText(94);
    }

    /**
     * Per-frame driver: screen 11 runs its splash, screen 12 defers to the Controller update, and
     * every other screen first waits for its libraries, then builds once, then runs its
     * type-specific update.
     */
    public final void update(int time, int delta)
    {
        byte kind = this.screenType;
        if (kind != 11)
        {
            if (kind != 12)
            {
                int loaded;
                // The race screen (19) also needs its overview unit ready; the loop checks one
                // unit.
                if (this.screenType != 19)
                {
                    if (library.loadState == 6)
                        loaded = 1;
                    else
                        loaded = 0;
                }
                else
                {
                    Sequence overview = overviewSequence;
                    int viewsReady = 1;
                    for (int i = 0; i < 1; i++)
                    {
                        if (!overview.units[i].isReady())
                            viewsReady = 0;
                    }
                    if (viewsReady != 0 && library.loadState == 6)
                        loaded = 1;
                    else
                        loaded = 0;
                }
                if (loaded != 0)
                {
                    int commonLoaded;
                    // A common library must also be ready: 2 for the race screen, 1 for the
                    // others; the load call is repeated each frame and its loadState tested.
                    if (this.screenType != 19)
                    {
                        if (GameObject.app.canvas.resources.load(1, true).loadState == 6)
                            commonLoaded = 1;
                        else
                            commonLoaded = 0;
                    }
                    else if (GameObject.app.canvas.resources.load(2, true).loadState == 6)
                    {
                        commonLoaded = 1;
                    }
                    else
                    {
                        commonLoaded = 0;
                    }
                    if (commonLoaded != 0)
                    {
                        int hasRoot;
                        if (rootPanel != null)
                            hasRoot = 1;
                        else
                            hasRoot = 0;
                        // A missing root panel marks the first ready frame: audio bank 1 (except
                        // for library 29), load, setup and activate run once, with loadState 1
                        // during setup and 3 after.
                        if (hasRoot == 0)
                        {
                            if (29 != libraryId)
                                GameObject.app.canvas.audio.loadBank(1);
                            load();
                            loadState = 1;
                            setup();
                            if (this.screenType == 18)
                                updateSoftkeys();
                            loadState = 3;
                            activate();
                            return;
                        }
                        // Later frames act only at loadState 3; view screens (1, 7, 8, 14, 16)
                        // wait for the selected view, screen 19 drives the race, and others do
                        // nothing.
                        if (loadState == 3)
                        {
                            byte screen = this.screenType;
                            if (screen != 8 && screen != 1 && screen != 7 && screen != 14 && screen != 16)
                            {
                                if (screen != 19)
                                    return;
                                // Stages 1 to 4 run the code-entry timer and advance the current
                                // card each frame.
                                switch (GameObject.app.canvas.race.stage)
                                {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    {
                                        GameObject cheat = GameObject.app.canvas.cheat;
                                        // The timer runs while entry is armed (enabled) and not
                                        // yet open (marked); after 3000 ms entry opens and the
                                        // timer resets.
                                        if (cheat.enabled && !cheat.marked)
                                        {
                                            cheat.amount += delta;
                                            if (cheat.amount >= 3000)
                                            {
                                                cheat.marked = true;
                                                cheat.amount = 0;
                                            }
                                        }
                                        Sequence card = currentStageSequence();
                                        // A card in mode 0 steps backward, any other mode advances
                                        // its phase.
                                        if (card.mode != 0)
                                        {
                                            card.advancePhase();
                                            return;
                                        }
                                        card.backward();
                                        return;
                                    }
                                    // Stage 5 advances the race while live or while it runs by
                                    // itself (race.enabled, which also shows the busy state).
                                    case 5:
                                    {
                                        GameCanvas game = GameObject.app.canvas;
                                        GameObject race = game.race;
                                        if (active || race.enabled)
                                        {
                                            if (race.enabled)
                                                game.setBusy(true);
                                            race.advance(delta);
                                        }
                                        if (race.track.finished)
                                        {
                                            GameObject track = GameObject.app.canvas.race.track;
                                            int atEnd;
                                            // The run ends when the track is finished and either
                                            // the replay reached the last table frame or the race
                                            // runs by itself; resetRace comes before complete.
                                            if (track.finished && leftTextId >= track.table.maxValue)
                                                atEnd = 1;
                                            else
                                                atEnd = 0;
                                            if (atEnd != 0 || race.enabled)
                                            {
                                                game.setBusy(false);
                                                GameCanvas root = GameObject.app.canvas;
                                                resetRace();
                                                root.race.complete();
                                                return;
                                            }
                                        }
                                        // A live replay adds the frame delta to value and redraws
                                        // at that time.
                                        if (active)
                                        {
                                            value += delta;
                                            updateRpm(value, true);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                boolean viewReady = views[value].isReady();
                                // The view picked by selectView is shown once ready: screen 8
                                // shows it directly, 14 also restores that profile's parts, and 1,
                                // 7 and 16 use refreshView.
                                if (viewChanged && viewReady)
                                {
                                    byte current = this.screenType;
                                    if (current != 14)
                                    {
                                        if (current != 8)
                                        {
                                            refreshView();
                                        }
                                        else
                                        {
                                            views[value].show();
                                            showSpinner(false);
                                            activate();
                                        }
                                    }
                                    else
                                    {
                                        // Screen 14 reads the chosen view from menu entry 1,
                                        // copies that profile's two part slots into the settings,
                                        // and syncs both part lists and their icons.
                                        value = ((Controller) ((Controller) menu).item(1).child(1)).selectedIndex;
                                        GameObject parts = GameObject.app.canvas.settings.parts;
                                        for (int i = 0; i < 2; i++)
                                        {
                                            parts.slots[(byte) i] = profiles[value].slots[(byte) i];
                                        }
                                        refreshView();
                                        ((Controller) ((Controller) menu).item(3).child(1)).select((short) profiles[value].slots[0]);
                                        ((Controller) ((Controller) menu).item(4).child(1)).select((short) profiles[value].slots[1]);
                                        showPartIcons(3, (byte) 0, true);
                                        showPartIcons(4, (byte) 1, true);
                                    }
                                    viewChanged = false;
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            }
            super.update(time, delta);
            return;
        }
        // Screen 11: active plays sound 0 once per request.
        if (active)
        {
            GameObject.app.canvas.audio.playSound((byte) 0, false);
            active = false;
        }
        // Phase 0 waits for the splash library, then builds the scene and enters phase 2.
        if (library != null && library.loadState == 6 && phase == 0)
        {
            load();
            setPhase((byte) 2);
            return;
        }
        switch (phase)
        {
            // Phases 2 and 3 each last until value reaches 3000 ms; phase 4 unloads the scene and
            // switches the canvas to mode 85.
            case 2:
                value += delta;
                if (value >= 3000)
                {
                    setPhase((byte) 3);
                    return;
                }
                break;
            case 3:
                value += delta;
                if (value >= 3000)
                {
                    setPhase((byte) 4);
                    return;
                }
                break;
            case 4:
                unload();
                GameObject.app.canvas.setMode(85);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the focus font to a menu entry by kind: kinds 1 and 8 follow focus; kind 11 counts
     * as focused only if the container three parents up holds the canvas root; a focused kind 1
     * entry also moves the highlight.
     */
    public final void refreshItem(Controller item, boolean focused, int kind)
    {
        if (kind == 1 || kind == 8)
            setItemFont((Label) item.child(0), focused);
        if (kind == 11)
        {
            // Needs the item to sit at least three levels deep.
            Node grandParent = (Controller) item.parent.parent.parent;
            Label label = (Label) item.child(0);
            boolean highlighted;
            if (focused && grandParent.contains(GameObject.app.canvas.root))
                highlighted = true;
            else
                highlighted = false;
            setItemFont(label, highlighted);
        }
        if (focused && kind == 1)
            moveHighlight(item);
    }

    /**
     * Bold focus font plus a highlight move, used for kind 9 entries.
     */
    public final void refreshTextItem(Controller item, boolean focused)
    {
        setItemFont((Label) item.child(0), focused, true);
        moveHighlight(item);
    }

    /**
     * Places the highlight bar at the item's screen row less 3, keeping its own x, and shows it
     * only while the item is visible; highlightVisible is raised even with no bar yet so
     * placeHighlight creates one later.
     */
    public final void moveHighlight(Controller item)
    {
        highlightVisible = true;
        if (highlight != null)
        {
            short y = (short) (GameObject.locate(item.screenX(), item.screenY())[1] - 3);
            Node cursor = highlight;
            Node reference = highlight;
            cursor.setPosition(GameObject.locate(reference.left, reference.top)[0], y);
            highlight.setVisible(item.visible);
        }
    }

    /**
     * Routes a message by screenType: screen 16 runs its animation chain, 12 defers to Controller,
     * 19 handles race events first, and all others go straight to handleSceneEvent.
     */
    public final boolean handleEvent(Node source, int type, int param)
    {
        byte kind = this.screenType;
        if (kind != 16)
        {
            if (kind != 12)
            {
                if (kind != 19)
                    return handleSceneEvent(source, type, param);
                // Race events; any type not handled here falls through to handleSceneEvent at the
                // end.
                boolean handled = true;
                switch (type)
                {
                    case 2:
                        restoreStage();
                        break;
                    case 3:
                    {
                        handleAction(52);
                        break;
                    }
                    // Types 4 to 7 show stage cards 1 to 4 with param as the mode.
                    case 4:
                        showStage1(param);
                        break;
                    case 5:
                        showStage2(param);
                        break;
                    case 6:
                        showStage3(param);
                        break;
                    case 7:
                        showStage4(param);
                        break;
                    case 8:
                        GameObject.app.canvas.race.finish();
                        break;
                    // Type 9 stops all cards and plays overview cue 12.
                    case 9:
                        stage1Sequence.stop();
                        stage2Sequence.stop();
                        stage3Sequence.stop();
                        stage4Sequence.resetTrack();
                        stage4Sequence.stop();
                        overviewSequence.trigger((byte) 12);
                        break;
                    // Type 10 prepares the run view: frame 0, gas from the top byte of
                    // race.packed, gauge mode 0, unpaused, view 2.
                    case 10:
                        updateRpm(0, false);
                        raceView.setGas((GameObject.app.canvas.race.packed & ~0xffffff) >> 24 & 0xff, true);
                        raceView.resetGauge((byte) 0);
                        raceView.paused = false;
                        raceView.setView((byte) 2);
                        break;
                    // Type 11 restarts the view in view 12; only when the race does not run by
                    // itself does it show the HUD and start a live replay from frame 0.
                    case 11:
                    {
                        resetRace();
                        GameCanvas view = raceView;
                        view.restart();
                        view.setView((byte) 12);
                        view.paused = false;
                        if (!GameObject.app.canvas.race.enabled)
                        {
                            view.hud.setVisible(true);
                            active = true;
                            updateRpm(0, true);
                        }
                        break;
                    }
                    case 12:
                        startRun();
                        break;
                    // Type 13 acts only for param 9: stages 1 to 4 play their stage number as an
                    // overview cue, any other stage hides overview panel 0 unless the overview is
                    // paused.
                    case 13:
                    {
                        int confirmed;
                        if (9 == param)
                            confirmed = 1;
                        else
                            confirmed = 0;
                        if (confirmed == 0)
                            break;
                        switch (GameObject.app.canvas.race.stage)
                        {
                            case 1:
                                overviewSequence.trigger((byte) 1);
                                break;
                            case 2:
                                overviewSequence.trigger((byte) 2);
                                break;
                            case 3:
                                overviewSequence.trigger((byte) 3);
                                break;
                            case 4:
                                overviewSequence.trigger((byte) 4);
                                break;
                            default:
                            {
                                Sequence overview = overviewSequence;
                                if (!overview.paused)
                                    overview.setPanelVisible((byte) 0, false);
                                break;
                            }
                        }
                        break;
                    }
                    case 15:
                        showResultView();
                        break;
                    // Type 16 moves to the next race and plays cue 9 once when the race flags it.
                    case 16:
                    {
                        raceView.restart();
                        GameObject race = GameObject.app.canvas.race;
                        race.next();
                        if (race.marked)
                        {
                            overviewSequence.trigger((byte) 9);
                            race.marked = false;
                        }
                        break;
                    }
                    case 18:
                        overviewSequence.dispatchCommand((byte) 10, param);
                        break;
                    default:
                        handled = false;
                        break;
                }
                if (!handled)
                    handled = handleSceneEvent(source, type, param);
                return handled;
            }
            return super.handleEvent(source, type, param);
        }
        // Screen 16: params of type 14 and 17 match the codes registered with setListener, and
        // each code starts the next animation of the chain.
        int handled = 0;
        if (14 == type)
        {
            // 1002: in intro phase 1 the message becomes text item 28, sized to its width, and
            // reports 1003 when done; in other phases the bar starts.
            if (param == 1002)
            {
                handled = 1;
                if (phase == 1)
                {
                    Text text = (Text) library.item(28);
                    short width = (short) messageLabel.font.textWidth(text);
                    messageLabel.setSize(width, (short) 17);
                    messageLabel.setText(text);
                    messageSequence.setListener(this, 1003);
                    messageSequence.start();
                }
                else
                {
                    barSequence.start();
                }
            }
            else if (param == 1007)
            {
                // 1007 closes an intro cycle: active set, softkeys updated, tip and hint hidden,
                // every sequence rewound with its listener cleared, and the message restarted with
                // listener 1000 so the chain can run again.
                if (phase == 1)
                {
                    active = true;
                    updatePhaseSoftkeys();
                    tipPanel.setVisible(false);
                    hintLabel.setVisible(false);
                    Sequence bar = barSequence;
                    bar.listener = null;
                    bar.resultCode = -1;
                    barSequence.start();
                    barSequence.seek(0);
                    Sequence slide = slideSequence;
                    slide.listener = null;
                    slide.resultCode = -1;
                    slideSequence.start();
                    slideSequence.seek(0);
                    Sequence fade = fadeSequence;
                    fade.listener = null;
                    fade.resultCode = -1;
                    fadeSequence.seek(0);
                    Sequence last = finalSequence;
                    last.listener = null;
                    last.resultCode = -1;
                    finalSequence.seek(0);
                    Sequence flash = flashSequence;
                    flash.listener = null;
                    flash.resultCode = -1;
                    flashSequence.seek(0);
                    messageSequence.halt();
                    messageSequence.setListener(this, 1000);
                    showMessage();
                    startMessage();
                }
                handled = 1;
            }
            else if (param == 1004)
            {
                // 1004 starts the bar reporting 1001, shows the tip panel and starts the flash
                // reporting 1005.
                handled = 1;
                if (phase == 1)
                {
                    barSequence.setListener(this, 1001);
                    barSequence.start();
                    tipPanel.setVisible(true);
                    flashSequence.setListener(this, 1005);
                    flashSequence.start();
                }
            }
            else if (param == 1005)
            {
                // 1005 hides the hint and tip again.
                handled = 1;
                if (phase == 1)
                {
                    hintLabel.setVisible(false);
                    tipPanel.setVisible(false);
                }
            }
            else if (param == 1001)
            {
                // 1001 starts the final sequence, which reports 1007.
                handled = 1;
                if (phase == 1)
                {
                    finalSequence.start();
                    finalSequence.setListener(this, 1007);
                }
            }
        }
        else if (17 == type)
        {
            // Any type 17 clears the message sequence's listener and result code first, so each
            // code fires once.
            Sequence message = messageSequence;
            message.listener = null;
            message.resultCode = -1;
            if (param == 1000)
            {
                // 1000 starts the slide, reporting 1002.
                handled = 1;
                if (phase == 1)
                {
                    slideSequence.setListener(this, 1002);
                    slideSequence.start();
                }
            }
            else if (param == 1003)
            {
                // 1003 shows the hint and starts the fade, reporting 1004.
                handled = 1;
                if (phase == 1)
                {
                    hintLabel.setVisible(true);
                    fadeSequence.setListener(this, 1004);
                    fadeSequence.start();
                }
            }
        }
        // Anything the chain did not claim goes to handleSceneEvent.
        if (handled == 0 && !handleSceneEvent(source, type, param))
            return false;
        return true;
    }

    /**
     * Stack messages: -119 detaches a released child, -118 re-attaches, -117 releases a chain of
     * scenes, -116 pops a scene. -118 normally stops earlier, since handleSceneEvent returns true
     * for it on every screen except 12.
     */
    public final boolean handleStackEvent(Node source, int type, int param)
    {
        boolean handled;
        switch (type)
        {
            case -119:
            {
                // The source is cast to GameScene, so -119 must come from a scene.
                source.setParent((Controller) null);
                GameScene scene = (GameScene) source;
                if (scene.screenType == 19)
                    scene.releaseSequences();
                handled = true;
                break;
            }
            case -118:
                attachToStack();
                handled = true;
                break;
            // Walks from the source up the parentScene links until this scene, unlinking each and
            // asking its parent to detach it with -119; this scene must lie on that chain.
            case -117:
            {
                GameScene next;
                for (GameScene scene = (GameScene) source; scene != this; scene = next)
                {
                    next = scene.parentScene;
                    scene.parentScene = null;
                    next.dispatchEvent(scene, -119, -1);
                }
                handled = true;
                break;
            }
            // A child detaches and forwards -116 to its parent; the scene with no parent releases
            // the old top chain, becomes topScene with stackMode 0 and calls dispatchMenu with -3.
            case -116:
                if (this.parentScene != null)
                {
                    setParent((Controller) null);
                    this.parentScene.dispatchEvent(source, type, param);
                }
                else
                {
                    GameCanvas game = GameObject.app.canvas;
                    dispatchEvent(game.topScene, -117, -1);
                    game.topScene = this;
                    game.stackMode = 0;
                    GameObject.dispatchMenu(-3);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    // the scene's own messages first; the stack messages (-119, -118, -117, -116) it leaves go to handleStackEvent
    public boolean dispatchEvent(Node source, int type, int param)
    {
        if (processEvent(source, type, param) || handleEvent(source, type, param) || handleStackEvent(source, type, param))
            return true;
        // Unclaimed messages bubble to the parent; a detached scene reports false.
        Controller container = parent;
        if (container == null)
            return false;
        return container.dispatchEvent(source, type, param);
    }

    /**
     * Single-argument constructor: each type gets a fixed library (0 to 27, 2 to 18, 6 to 20, 7 to
     * 24 with views, 10 to 17, 13 to 21, 15 to 19, 11 to 14); other types return before init,
     * leaving libraryId at 0 and bounds unset.
     */
    public GameScene(int screenType)
    {
        super(1);
        this.screenType = (byte) screenType;
        if (screenType != 11)
        {
            if (screenType != 0)
            {
                if (screenType != 6)
                {
                    if (screenType != 15)
                    {
                        if (screenType != 7)
                        {
                            if (screenType != 10)
                            {
                                if (screenType != 13)
                                {
                                    if (screenType != 2)
                                        return;
                                    init(18);
                                    return;
                                }
                                init(21);
                                return;
                            }
                            init(17);
                            // -1 lets fillScoreSummary choose the title text.
                            value = -1;
                            return;
                        }
                        initWithViews(24);
                        return;
                    }
                    init(19);
                    return;
                }
                init(20);
                return;
            }
            init(27);
            return;
        }
        // The splash also requests libraries 1 and 15 up front; setPhase loads 15 again when phase
        // 3 starts.
        init(14);
        phase = 0;
        GameCanvas game = GameObject.app.canvas;
        GameObject.app.canvas.resources.load(1, true);
        game.resources.load(15, true);
    }

    /**
     * Two-int constructor: value is the library id for most types; type 5 uses library 28 and
     * keeps value as a text offset; types without a case, such as the race screen, also get four
     * stage cards, zeroed view bounds, and an overview only when the race scores are complete,
     * which the race code later expects to exist.
     */
    public GameScene(int value, int screenType)
    {
        super(1);
        this.screenType = (byte) screenType;
        switch (screenType)
        {
            case 0:
            case 2:
            case 3:
            case 6:
            case 10:
            case 13:
            case 15:
                init(value);
                return;
            case 1:
            case 7:
            case 14:
            case 16:
                initWithViews(value);
                return;
            case 4:
            case 9:
            case 11:
            case 17:
            case 18:
                init(value);
                return;
            case 5:
                init(28);
                this.value = value;
                return;
            case 8:
                initWithViews(value);
                return;
            default:
                init(value);
                keyState = 0;
                stage1Sequence = new Sequence(1);
                stage2Sequence = new Sequence(2);
                stage3Sequence = new Sequence(0);
                stage4Sequence = new Sequence(7);
                viewHeight = 0;
                viewWidth = 0;
                viewY = 0;
                viewX = 0;
                if (GameObject.app.canvas.race.scores.isComplete())
                    overviewSequence = new Sequence(6);
                return;
        }
    }

    /**
     * Frees what load built, by screen type; every path ends in release, directly or through
     * releaseViews.
     */
    public final void unload()
    {
        byte kind = this.screenType;
        if (kind != 14)
        {
            if (kind != 11)
            {
                if (kind != 8 && kind != 1 && kind != 7)
                {
                    if (kind != 16)
                    {
                        if (kind != 19)
                        {
                            release();
                            return;
                        }
                        // Race screen: stops audio unit 1, unloads audio level 2 and every card,
                        // and detaches the race view before tearing down the race layer.
                        Sequence audio = GameObject.app.canvas.audio;
                        audio.stopUnit((byte) 1);
                        audio.unloadLevel(2);
                        overviewSequence.unload();
                        stage1Sequence.unload();
                        stage2Sequence.unload();
                        stage3Sequence.unload();
                        stage4Sequence.unload();
                        GameObject.app.canvas.removeScene(raceView);
                        raceView.setParent((Controller) null);
                        raceView = null;
                        GameCanvas game = GameObject.app.canvas;
                        // The layer's panel-owned parts (gauges, HUD, views, label tables,
                        // positions) are cleared only while a panel exists; the ten buttons and
                        // the title bar are unloaded whenever the layer exists.
                        if (game.raceLayer != null)
                        {
                            GameCanvas layer = game.raceLayer;
                            if (layer.panel != null)
                            {
                                for (int i = 0; i < 2; i++)
                                {
                                    layer.gauges[i].dispose();
                                    layer.gauges[i] = null;
                                }
                                layer.hud.setParent((Controller) null);
                                layer.hud = null;
                                layer.altView = null;
                                // mainView is moved to the position saved in table before it is
                                // dropped.
                                layer.mainView.moveTo(layer.table);
                                layer.mainView = null;
                                for (int i = 0; i < layer.digitLabels.length; i++)
                                {
                                    layer.digitLabels[i] = null;
                                }
                                for (int i = 0; i < layer.views.length; i++)
                                {
                                    layer.views[i] = null;
                                }
                                for (int i = 0; i < layer.markLabels.length; i++)
                                {
                                    layer.markLabels[i] = null;
                                }
                                for (int i = 0; i < layer.barLabels.length; i++)
                                {
                                    layer.barLabels[i] = null;
                                }
                                for (int i = 0; i < layer.reversedBarLabels.length; i++)
                                {
                                    layer.reversedBarLabels[i] = null;
                                }
                                for (int i = 0; i < layer.barValues.length; i++)
                                {
                                    layer.barValues[i] = null;
                                }
                                for (int i = 0; i < layer.positions.length; i++)
                                {
                                    layer.positions[i] = 0;
                                }
                                layer.panel.setParent((Controller) null);
                                layer.panel = null;
                            }
                            for (int i = 0; i < 10; i++)
                            {
                                layer.buttons[i].unload();
                                layer.buttons[i] = null;
                            }
                            layer.titleBar.unload();
                            layer.titleBar = null;
                            game.raceLayer.setParent((Controller) null);
                            game.raceLayer = null;
                            game.raceLayer = null;
                        }
                        viewFrame = null;
                        release();
                        return;
                    }
                    // Screen 16 disposes its six sequences and drops the keyframe track before
                    // releasing views.
                    barSequence.dispose();
                    barSequence = null;
                    keyframes = null;
                    slideSequence.dispose();
                    slideSequence = null;
                    fadeSequence.dispose();
                    fadeSequence = null;
                    finalSequence.dispose();
                    finalSequence = null;
                    flashSequence.dispose();
                    flashSequence = null;
                    messageSequence.dispose();
                    messageSequence = null;
                    releaseViews();
                    return;
                }
                releaseViews();
                return;
            }
            // Splash: release, removal from the canvas and unloading of library 15.
            release();
            GameObject.app.canvas.removeScene(this);
            GameObject.app.canvas.resources.unload(15);
            return;
        }
        // Profile screen: drops the saved and per-view part records before releasing views.
        savedParts = null;
        for (int i = 0; i < 6; i++)
        {
            profiles[i] = null;
        }
        releaseViews();
    }

    /**
     * Fills the freshly bound widgets per screen type; update calls it once between load and
     * activate, and expandSelection calls it again on score cards.
     */
    public void setup()
    {
        switch (this.screenType)
        {
            // Screen 0: menu plus four statistics.
            case 0:
                initMenu();
                fillStats();
                return;
            case 1:
                initMenu();
                selectView(value);
                return;
            // Screen 2 appends to item 4 a version built from three numeric parts joined by dots;
            // when the MIDlet-Version property differs, -Error is added, and a missing property or
            // a NullPointerException leaves the text "NULL" to be compared.
            case 2:
            {
                initMenu();
                Label versionLabel = (Label) library.item(4);
                Text line = new Text();
                line.append(versionLabel.text);
                Text dot = new Text(GameObject.encodeText("."));
                Text version = new Text((byte) 1);
                version.append(dot);
                version.append(new Text((byte) 8));
                version.append(dot);
                version.append(new Text((short) 47));
                Text expected = new Text(version);
                Text key = GameObject.encodeText("MIDlet-Version");
                String property = "NULL";
                try
                {
                    property = GameObject.midlet.getAppProperty(GameObject.storeName(key));
                }
                catch (NullPointerException e)
                {
                }
                if (property == null)
                    property = "NULL";
                Text shown;
                if (new Text(GameObject.encodeText(property)).matches(expected))
                {
                    shown = expected;
                }
                else
                {
                    expected.append(GameObject.encodeText("-Error"));
                    shown = expected;
                }
                line.append(shown);
                line.append((Text) library.item(5));
                versionLabel.setText(line);
                ((Controller) menu).refresh();
                return;
            }
            case 3:
            case 8:
                initMenu();
                return;
            // Score card screens 4 and 17.
            case 4:
            case 17:
            {
                initLabels();
                GameObject race = GameObject.app.canvas.race;
                Controller list = (Controller) menu;
                int showBest = 0;
                GameObject records = GameObject.app.canvas.records;
                Board best;
                // A stored best exists only when records.scores has a nonzero score; entry 1
                // switches to it and is enabled and shown only when the race also has a result,
                // and the list arrows follow its visibility.
                if (records.scores.score != 0)
                    best = records.scores;
                else
                    best = null;
                Board bestCard = best;
                Controller toggle = list.item(1);
                boolean enabled;
                if (hasResult() && best != null)
                    enabled = true;
                else
                    enabled = false;
                toggle.setEnabled(enabled);
                boolean shown;
                if (hasResult() && bestCard != null)
                    shown = true;
                else
                    shown = false;
                toggle.setVisible(shown);
                boolean arrows;
                if (toggle.visible)
                    arrows = true;
                else
                    arrows = false;
                list.upArrow.setVisible(arrows);
                list.downArrow.setVisible(arrows);
                ((Label) library.item(value)).setText(new Text(GameObject.app.canvas.settings.name));
                // Outside edit mode the card resets to entry 0; expandSelection sets editMode so a
                // re-run keeps entry 1 selected.
                if (!editMode)
                {
                    list.select(0);
                    updateItemState(list.item(0), -127, 1);
                }
                Board selected;
                // Entry 1 shows the best card, any other the player's current scores.
                if (list.selectedIndex == 1)
                {
                    showBest = 1;
                    selected = bestCard;
                }
                else
                {
                    selected = race.player().scores;
                }
                Board card = selected;
                int bestShown = showBest;
                GameObject currentRace = GameObject.app.canvas.race;
                // Rows 5 to 13 are frames 0 to 8. A first ball of 10 leaves the first cell blank
                // and shows X in the second; otherwise both balls are printed, so 7 and 11 give 7
                // and /.
                for (int row = 5; row < 14; row++)
                {
                    Controller line = (Controller) library.item(row);
                    short frame = (short) (row - 5);
                    Controller cells = (Controller) line.child(1);
                    Label first = (Label) cells.child(0);
                    int score = card.cellAt(frame, 0);
                    ((Label) line.child(2)).setVisible(card.isBest(frame, 0));
                    if (score == 10)
                    {
                        first.setText(digitText(-1));
                        ((Label) cells.child(1)).setText(digitText(score));
                    }
                    else
                    {
                        first.setText(digitText(score));
                        ((Label) cells.child(1)).setText(digitText(card.cellAt(frame, 1)));
                    }
                    Label frameTotal = (Label) cells.child(2);
                    int total = card.cells[card.columnIndex(frame)];
                    // A frame total of -1 is printed blank.
                    if (total == -1)
                        frameTotal.setText(digitText(total));
                    else
                        frameTotal.setText(new Text(total));
                }
                // Item 14 is frame 9, with three ball cells and a total.
                Controller lastFrame = (Controller) library.item(14);
                ((Label) lastFrame.child(1)).setText(digitText(card.cellAt(9, 0)));
                ((Label) lastFrame.child(5)).setVisible(card.isBest(9, 0));
                ((Label) lastFrame.child(2)).setText(digitText(card.cellAt(9, 1)));
                ((Label) lastFrame.child(3)).setText(digitText(card.cellAt(9, 2)));
                Label lastTotal = (Label) lastFrame.child(4);
                int lastTime = card.cells[card.columnIndex(9)];
                if (lastTime == -1)
                    lastTotal.setText(digitText(lastTime));
                else
                    lastTotal.setText(new Text(lastTime));
                Controller summary = (Controller) library.item(15);
                boolean showTotal;
                // The overall total shows on stage 8 or on the best card; the right softkey gets
                // action 34 when active, else 1.
                if (8 != currentRace.stage && bestShown == 0)
                    showTotal = false;
                else
                    showTotal = true;
                Label summaryLabel = (Label) summary.child(2);
                summaryLabel.setVisible(showTotal);
                if (showTotal)
                    summaryLabel.setText(new Text(card.score));
                int action;
                if (active)
                    action = 34;
                else
                    action = 1;
                rightSoftkey.action = (byte) action;
                return;
            }
            // Screen 5: title and body are items 6+value and 9+value; the right softkey reads 13
            // with action 44 during a game, else 12 with action 1, and the left gets item 15 with
            // action 58.
            case 5:
            {
                initLabels();
                GameCanvas game = GameObject.app.canvas;
                Label title = (Label) library.item(4);
                Label body = (Label) library.item(5);
                title.setText(new Text((Text) library.item(6 + value)));
                body.setText(new Text((Text) library.item(9 + value)));
                int action;
                int textId;
                if (game.gameInProgress)
                {
                    action = 44;
                    textId = 13;
                }
                else
                {
                    action = 1;
                    textId = 12;
                }
                setSoftkey(1, (Text) library.item(textId), action);
                setSoftkey(0, (Text) library.item(15), 58);
                ((Controller) menu).refresh();
                return;
            }
            // Screen 6: each option list selects index 0 for on: sound when settings.total is
            // nonzero, then the marked and enabled flags.
            case 6:
            {
                initMenu();
                Controller soundList = (Controller) ((Controller) menu).item(0).child(1);
                int soundIndex;
                if (GameObject.app.canvas.settings.total != 0)
                    soundIndex = 0;
                else
                    soundIndex = 1;
                soundList.select(soundIndex);
                Controller secondList = (Controller) ((Controller) menu).item(1).child(1);
                int secondIndex;
                if (GameObject.app.canvas.settings.marked)
                    secondIndex = 0;
                else
                    secondIndex = 1;
                secondList.select(secondIndex);
                Controller thirdList = (Controller) ((Controller) menu).item(2).child(1);
                int thirdIndex;
                if (GameObject.app.canvas.settings.enabled)
                    thirdIndex = 0;
                else
                    thirdIndex = 1;
                thirdList.select(thirdIndex);
                return;
            }
            // Screen 7: shows the view for value and writes item 5 followed by the settings name
            // into item 4.
            case 7:
            {
                initMenu();
                selectView(value);
                Text suffix = (Text) library.item(5);
                Text line = GameObject.encodeText("");
                line.append(suffix);
                line.append(GameObject.app.canvas.settings.name);
                ((Label) library.item(4)).setText(line);
                return;
            }
            case 9:
            case 11:
                initLabels();
                return;
            case 10:
                fillScoreSummary();
                initMenu();
                return;
            // Screen 13 reveals entry 1 and restacks entries from index 2 at 18-pixel steps below
            // entry 0's top, so entry 3 sits at top+54.
            case 13:
            {
                Controller list = (Controller) menu;
                Controller second = list.item(1);
                second.setVisible(true);
                second.setEnabled(true);
                int row = 2;
                short top = list.item(0).top;
                for (int i = 2; i < list.childCount; i++)
                {
                    Node entry = list.item(i);
                    entry.setPosition(entry.left, (short) (top + row * 18));
                    row++;
                }
                initMenu();
                return;
            }
            // Screen 14: texts and row visibility follow editMode, the name editor is emptied, the
            // lists select the current view, parts and option, and view mode saves parts and
            // option for a later -109 cancel.
            case 14:
            {
                GameCanvas game = GameObject.app.canvas;
                GameObject settings = game.settings;
                Label title = (Label) library.item(4);
                Text titleText;
                Text leftText;
                if (editMode)
                {
                    titleText = (Text) library.item(5);
                    leftText = (Text) library.item(7);
                }
                else
                {
                    titleText = (Text) library.item(6);
                    leftText = (Text) library.item(8);
                }
                title.setText(titleText);
                Controller nameRow = ((Controller) menu).item(0);
                GameCanvas input = (GameCanvas) ((Controller) nameRow.child(1)).child(3);
                nameRow.setEnabled(editMode);
                nameRow.setVisible(editMode);
                input.activeBoard.setText(GameObject.encodeText(""));
                input.input.set(input.activeBoard.text);
                input.score = GameObject.lengthOf(input.input.bytes);
                input.updateCursor();
                input.advance(0);
                input.removeGlyph((byte) 64);
                input.removeGlyph((byte) 32);
                GameObject parts = settings.parts;
                Controller viewRow = ((Controller) menu).item(1);
                Controller viewList = (Controller) viewRow.child(1);
                viewRow.setEnabled(editMode);
                viewRow.setVisible(editMode);
                viewList.setVisible(editMode);
                viewList.select(settings.selection);
                ((Controller) ((Controller) menu).item(3).child(1)).select((short) parts.slots[0]);
                ((Controller) ((Controller) menu).item(4).child(1)).select((short) parts.slots[1]);
                Controller optionList = (Controller) ((Controller) menu).item(2).child(1);
                int optionIndex;
                if (settings.option)
                    optionIndex = 1;
                else
                    optionIndex = 0;
                optionList.select((short) optionIndex);
                // The settings are flagged dirty on entry, so flushSettings writes them when the
                // screen closes.
                game.saved.enabled = true;
                initMenu();
                selectView(value);
                applyOptionToggle();
                applyFirstPart();
                applySecondPart();
                showPartIcons(3, (byte) 0, false);
                showPartIcons(4, (byte) 1, false);
                leftLabel.setText(leftText);
                Controller right = rightSoftkey;
                boolean rightEnabled;
                if (!editMode)
                    rightEnabled = true;
                else
                    rightEnabled = false;
                right.setEnabled(rightEnabled);
                Node rightNode = rightSoftkey;
                boolean rightShown;
                if (!editMode)
                    rightShown = true;
                else
                    rightShown = false;
                rightNode.setVisible(rightShown);
                // The right softkey is offered only in view mode.
                if (!editMode)
                {
                    GameObject current = GameObject.app.canvas.settings;
                    GameObject currentParts = current.parts;
                    byte firstSlot = currentParts.slots[0];
                    savedParts.slots[0] = firstSlot;
                    byte secondSlot = currentParts.slots[1];
                    savedParts.slots[1] = secondSlot;
                    active = current.option;
                }
                return;
            }
            // Screen 15: entry 4 appears only with a nonzero canvas score; paused music resumes
            // with sound 0.
            case 15:
            {
                initMenu();
                Controller list = (Controller) menu;
                Controller moreGames = list.item(4);
                boolean shown;
                if (GameObject.app.canvas.score != 0)
                    shown = true;
                else
                    shown = false;
                moreGames.setVisible(shown);
                moreGames.setEnabled(shown);
                list.scrollToSelection();
                list.updateArrows();
                Sequence audio = GameObject.app.canvas.audio;
                if (audio.paused)
                {
                    audio.playSound((byte) 0, false);
                    audio.paused = false;
                }
                return;
            }
            // Screen 16: builds a bar animation from start to target on a 1000 scale mapped to 82
            // rows by (1000 - x) * 82 / 1000, so 0 gives 82, 500 gives 41 and 1000 gives 0; its
            // two keys sit at 0 and 2000.
            case 16:
            {
                initMenu();
                selectView(value);
                int textId;
                if (phase == 1)
                    textId = 26;
                else
                    textId = 11;
                ((Label) library.item(5)).setText((Text) library.item(textId));
                Controller bar = (Controller) library.item(7);
                GameObject profile = GameObject.app.canvas.records.profile;
                int target;
                // Intro phase 1 fills to 1000; otherwise the profile stage is the target, and
                // phase 3 starts from profile.amount instead of 0.
                if (phase == 1)
                    target = 1000;
                else
                    target = profile.stage;
                int start;
                if (3 == phase)
                    start = profile.amount;
                else
                    start = 0;
                keyframes = GameObject.createTrack((short) 2, (byte) 2, (byte) 0, (byte) 4);
                keyframes[4] = 1;
                keyframes[5] = 0;
                int[] from = new int[4];
                from[0] = 0;
                from[1] = 0;
                from[2] = 35;
                from[3] = (short) ((1000 - start) * 82 / 1000);
                int[] to = new int[4];
                to[0] = 0;
                to[1] = 0;
                to[2] = 35;
                to[3] = (short) ((1000 - target) * 82 / 1000);
                GameObject.setKey(0, (short) 0, from, keyframes);
                GameObject.setKey(1, (short) 2000, to, keyframes);
                SceneNode animation = new SceneNode(0);
                animation.keyframes = keyframes;
                animation.parent = bar;
                animation.delay = 0;
                animation.frame = 0;
                animation.setBlending(true);
                animation.offset = 13;
                animation.delay = 0;
                animation.frame = 0;
                SceneNode group = new SceneNode(3);
                group.addChild(animation);
                barSequence = new Sequence(group, 2000, 4);
                slideSequence.start();
                slideSequence.seek(0);
                barSequence.start();
                barSequence.seek(0);
                updatePhaseSoftkeys();
                return;
            }
            // Screen 18: title from titleTextId, body from bodyTextId unless -1, body height
            // fitted to its line count, and the menu placed one line below the body.
            case 18:
            {
                initLabels();
                ((Controller) menu).select(value);
                Text title = (Text) library.item(titleTextId);
                ((Label) library.item(6)).setText(new Text(title));
                if (this.bodyTextId != -1)
                    bodyText = (Text) library.item(this.bodyTextId);
                Label body = (Label) library.item(7);
                body.setText(new Text(bodyText));
                int lineHeight = body.font.lineHeight();
                int height = body.lineCount * lineHeight;
                body.setSize(body.width, (short) height);
                ((Controller) library.item(4)).refresh();
                // With 3 lines of 12 pixels, height is 36 and the menu top 48; a top at or beyond
                // the parent height becomes 97, and the special body 20 uses 66.
                int menuTop = height + lineHeight;
                if (menuTop >= body.parent.height)
                    menuTop = 97;
                boolean special;
                if (this.bodyTextId == 20)
                    special = true;
                else
                    special = false;
                boolean isSpecial = special;
                extraLabel = (Label) library.item(5);
                extraLabel.setVisible(special);
                Node name = this.nameLabel;
                boolean nameShown;
                if (!special)
                    nameShown = true;
                else
                    nameShown = false;
                name.setVisible(nameShown);
                Node header = this.headerLabel;
                boolean headerShown;
                if (!isSpecial)
                    headerShown = true;
                else
                    headerShown = false;
                header.setVisible(headerShown);
                if (isSpecial)
                    menuTop = 66;
                menu.setPosition(menu.left, (short) menuTop);
                // Menu visibility and both button states follow active; the buttons take
                // leftButtonAction and keyState as their actions.
                menu.setVisible(active);
                Controller leftButton = (Controller) library.item(8);
                leftButton.action = (byte) leftButtonAction;
                leftButton.setEnabled(active);
                Controller rightButton = (Controller) library.item(9);
                rightButton.action = (byte) keyState;
                rightButton.setEnabled(active);
                return;
            }
            // Race screen: clears the overview rows unless its mode is 9, hides its panels, puts
            // the race view in group 2, focuses viewFrame, rebuilds the stage, and resets code
            // entry unless the cheat object's state is 27, where it restarts instead.
            default:
            {
                initLabels();
                Sequence overview = overviewSequence;
                overview.headerGroup.setVisible(true);
                if (overview.mode != 9)
                {
                    overview.setHudState(false);
                    for (int i = 0; i < 5; i++)
                    {
                        Controller row = (Controller) overview.iconGroup.child(i);
                        Text empty = new Text(GameObject.encodeText(""));
                        Controller cells = (Controller) row.child(1);
                        ((Label) cells.child(1)).setText(new Text(empty));
                        ((Label) cells.child(2)).setText(new Text(empty));
                        ((Label) cells.child(3)).setText(new Text(empty));
                        GameObject.setState(row, (byte) 0);
                    }
                }
                overview.setPanelVisible((byte) 0, false);
                overview.setPanelVisible((byte) 4, false);
                overview.menuRoot.setVisible(false);
                overview.boardGroup.setVisible(false);
                overview.dialogGroup.setVisible(false);
                overview.footerGroup.setVisible(false);
                GameCanvas view = raceView;
                // In view phase 3 the HUD is also reattached to the view.
                if (view.phase != 3)
                {
                    GameObject.app.canvas.addToGroup(view, 2);
                }
                else
                {
                    GameObject.app.canvas.addToGroup(view, 2);
                    view.hud.setParent(view);
                }
                Node frame = this.viewFrame;
                frame.parent.setFocusTarget(frame);
                frame.invalidate();
                restoreStage();
                GameObject cheat = GameObject.app.canvas.cheat;
                if (cheat.state != 27)
                {
                    cheat.enabled = false;
                    cheat.amount = 0;
                    cheat.marked = false;
                    cheat.stage = 0;
                    cheat.packed = 0;
                }
                else
                {
                    cheat.restart();
                }
                raceView.update(0, 0);
                return;
            }
        }
    }

    /**
     * Sets up the stage 3 card from projected lane geometry and the stored card values, then
     * transitions from stage 2 with the reverse flag.
     */
    public final void showStage3(int mode)
    {
        Sequence card = stage3Sequence;
        // The left point and the LANE_WIDTH point are projected near and far; the values below are
        // 16.16 fixed point.
        short[] far = raceView.project(new Vector3(0, 0, -393216));
        short[] farRight = raceView.project(new Vector3(GameObject.LANE_WIDTH, 0, -393216));
        short[] near = raceView.project(new Vector3(0, 0, 0));
        short[] nearRight = raceView.project(new Vector3(GameObject.LANE_WIDTH, 0, 0));
        int gas = stage1Sequence.level;
        // level is the far lane width; the anchor x lies gas/255 of the near width right of the
        // near left point, so width 40 and gas 128 give about 20.08 pixels.
        card.level = farRight[0] - far[0] << 16;
        card.offsetPoint.lengthJ = far[0] << 16;
        card.offsetPoint.index = far[1] << 16;
        card.anchor.lengthJ = (int) ((long) (nearRight[0] - near[0] << 16) * (int) (((long) (gas << 16) << 16) / 16711680) >> 16)
                + (near[0] << 16);
        card.anchor.index = near[1] << 16;
        // Mode 0 seeds the card from the stage 1 byte, other modes from its own stored byte.
        if (mode == 0)
            stage3Sequence.setValue((GameObject.app.canvas.race.packed & ~0xffffff) >> 24 & 0xff);
        else
            stage3Sequence.setValue((GameObject.app.canvas.race.packed & 0xff00) >> 8);
        Sequence shown = stage3Sequence;
        if (shown.mode != 0)
            shown.advancePhase();
        else
            shown.backward();
        Sequence speedCard = stage3Sequence;
        // Bits 16-23 above 178 raise the scroll speed from 1.0 (65536): 179 gives about 1.258 and
        // 255 about 2.5; at 178 or less it stays 1.0.
        int boost = (GameObject.app.canvas.race.packed & 0xff0000) >> 16;
        int speed = 65536;
        if (boost > 178)
            speed = (int) (((long) 163840000 << 16) / (131072000 - 851116 * (boost - 178)));
        speedCard.scrollNode.applyOffset(speed);
        int sound;
        // Mode 2 uses sound 0, other modes sound 3.
        if (mode == 2)
            sound = 0;
        else
            sound = 3;
        int soundId = sound;
        Sequence previous = stage2Sequence;
        Sequence current = stage3Sequence;
        boolean play = mode == 0;
        switchSequence(previous, current, (byte) soundId, play, true);
    }

    /**
     * Unloads the six views, clears the array, drops viewFrame and releases the scene; each of the
     * first six entries must exist.
     */
    public final void releaseViews()
    {
        for (int i = 0; i < 6; i++)
        {
            views[i].unload();
            views[i] = null;
        }
        for (int i = 0; i < views.length; i++)
        {
            views[i] = null;
        }
        viewFrame = null;
        release();
    }

    /**
     * Builds the scene from its loaded library, by type; called once from update before setup.
     */
    public final void load()
    {
        byte kind = this.screenType;
        if (kind != 14)
        {
            if (kind != 11)
            {
                if (kind != 8 && kind != 1)
                {
                    if (kind != 7)
                    {
                        if (kind != 16)
                        {
                            if (kind != 19)
                            {
                                bindRoot();
                                return;
                            }
                            // Race screen: audio bank 2, then the race view's panel, HUD, views
                            // and label tables are taken from library 29 with their rectangles
                            // copied for later layout.
                            bindRoot();
                            GameObject.app.canvas.audio.loadBank(2);
                            GameCanvas view = raceView;
                            ObjectReader raceLibrary = GameObject.app.canvas.resources.load(29, true);
                            view.panel = (Controller) raceLibrary.item(39);
                            view.panel.setParent(view);
                            view.hud = (Controller) raceLibrary.item(41);
                            view.hud.setVisible(false);
                            view.mainView = (Controller) raceLibrary.item(38);
                            short[] origin = view.table;
                            Node background = view.mainView;
                            GameObject.copyInto(GameObject.locate(background.left, background.top), origin);
                            for (int i = 0; i < 1; i++)
                            {
                                view.digitLabels[i] = (Label) raceLibrary.item(44 + i);
                                view.views[i] = (Node) raceLibrary.item(79 + i);
                                short[] rect = view.hints[i];
                                Node label = view.digitLabels[i];
                                GameObject.copyRect(GameObject.toShorts(label.left, label.top, label.width, label.height), rect);
                            }
                            for (int i = 0; i < 1; i++)
                            {
                                view.markLabels[i] = (Label) raceLibrary.item(55 + i);
                                short[] rect = view.tiles[i];
                                Node label = view.markLabels[i];
                                GameObject.copyRect(GameObject.toShorts(label.left, label.top, label.width, label.height), rect);
                            }
                            for (int i = 0; i < 10; i++)
                            {
                                view.barLabels[i] = (Label) raceLibrary.item(56 + i);
                                short[] rect = view.offsets[i];
                                Node label = view.barLabels[i];
                                GameObject.copyRect(GameObject.toShorts(label.left, label.top, label.width, label.height), rect);
                            }
                            for (int i = 0; i < 10; i++)
                            {
                                // The same ten labels are also stored in reverse order.
                                view.reversedBarLabels[9 - i] = (Label) raceLibrary.item(56 + i);
                                view.barValues[i] = (Label) raceLibrary.item(66 + i);
                            }
                            view.altView = (Controller) raceLibrary.item(43);
                            SceneNode firstNeedle = (SceneNode) raceLibrary.item(76);
                            view.gauges[0] = new Sequence(firstNeedle, 1000, 4);
                            SceneNode secondNeedle = (SceneNode) raceLibrary.item(77);
                            view.gauges[1] = new Sequence(secondNeedle, 0, 4);
                            GameObject curveData = (GameObject) raceLibrary.item(78);
                            for (int i = 0; i < 55; i++)
                            {
                                view.positions[i] = curveData.values[i];
                            }
                            for (int i = 0; i < 10; i++)
                            {
                                // Button i gets label item 54 - i, so button 0 takes 54 and button
                                // 9 takes 45.
                                view.buttons[i].label = (Label) GameObject.app.canvas.resources.load(29, true).item(54 - i);
                            }
                            view.titleBar.show();
                            viewFrame = (Controller) library.item(22);
                            Node bounds = (Controller) library.item(37);
                            // The bounds of item 37 must be stored before attachRaceView, which
                            // reads them.
                            viewX = bounds.left;
                            viewY = bounds.top;
                            viewWidth = bounds.width;
                            viewHeight = bounds.height;
                            overviewSequence.load();
                            stage1Sequence.load();
                            stage2Sequence.load();
                            stage3Sequence.load();
                            stage4Sequence.load();
                            attachRaceView();
                            Controller target = (Controller) library.item(4);
                            rootPanel.setFocusTarget(target);
                            return;
                        }
                        // Screen 16: the message sequence is created with autoStart outside intro
                        // phase 1 and reports 1000; hint and tip start hidden.
                        viewFrame = (Controller) library.item(29);
                        Controller messagePanel = (Controller) library.item(4);
                        this.messageLabel = (Label) library.item(6);
                        Label message = this.messageLabel;
                        int intro;
                        if (phase == 1)
                            intro = 1;
                        else
                            intro = 0;
                        boolean autoStart;
                        if (intro == 0)
                            autoStart = true;
                        else
                            autoStart = false;
                        messageSequence = new Sequence(messagePanel, message, autoStart, 10);
                        messageSequence.setListener(this, 1000);
                        slideSequence = new Sequence((SceneNode) library.item(30), 485, 4);
                        fadeSequence = new Sequence((SceneNode) library.item(31), 1000, 4);
                        hintLabel = (Label) library.item(8);
                        flashSequence = new Sequence((SceneNode) library.item(33), 750, 4);
                        tipPanel = (Controller) library.item(9);
                        showMessage();
                        tipPanel.setVisible(false);
                        hintLabel.setVisible(false);
                        finalSequence = new Sequence((SceneNode) library.item(32), 3000, 4);
                        createViews();
                        return;
                    }
                    // Screen 7 uses item 6 as its view frame; screens 8 and 1 set none.
                    viewFrame = (Controller) library.item(6);
                    createViews();
                    return;
                }
                createViews();
                return;
            }
            // Splash: item 0 becomes the root panel once the library is loaded, and the busy state
            // set while loading is cleared.
            if (library != null && library.loadState == 6)
            {
                rootPanel = (Controller) library.item(0);
                attachToStack();
                rootPanel.setParent(this);
                GameCanvas game = GameObject.app.canvas;
                game.addToForeground(this);
                game.setBusy(false);
            }
            return;
        }
        // Profile screen: viewFrame is item 10, and seven part records are made, one saved copy
        // plus six profiles.
        viewFrame = (Controller) library.item(10);
        savedParts = new GameObject(11);
        for (int i = 0; i < 6; i++)
        {
            profiles[i] = new GameObject(11);
        }
        createViews();
    }

    /**
     * Detaches the root panel, unloads the library unless it is still the current one, forgets the
     * widgets and sets loadState to 6; shared labels and the highlight are detached when present.
     */
    public final void release()
    {
        GameCanvas game = GameObject.app.canvas;
        GameObject.app.canvas.replaceRoot(game);
        rootPanel.setParent((Controller) null);
        rootPanel = null;
        GameObject.app.canvas.replaceRoot(game);
        if (game.resources.currentId != libraryId)
            GameObject.app.canvas.resources.unload(libraryId);
        menu = null;
        leftSoftkey = null;
        rightSoftkey = null;
        leftLabel = null;
        rightLabel = null;
        loadState = 6;
        if (headerLabel != null)
        {
            headerLabel.setParent((Controller) null);
            headerLabel = null;
        }
        if (nameLabel != null)
        {
            nameLabel.setParent((Controller) null);
            nameLabel = null;
        }
        if (highlight != null)
        {
            highlight.setParent((Controller) null);
            highlight = null;
            highlightVisible = false;
        }
    }

    /**
     * Creates the highlight bar from library 13 only when highlightVisible is set and no bar
     * exists yet, slots it right after rootPanel child 1 in drawing order, and sizes it to the
     * selected entry.
     */
    public final void placeHighlight()
    {
        if (highlightVisible && highlight == null)
        {
            Controller list = (Controller) menu;
            highlight = (Controller) GameObject.app.canvas.resources.load(13, true).item(4);
            highlight.setParent(rootPanel);
            Node cursor = highlight;
            Node anchor = rootPanel.child(1);
            Controller container = cursor.parent;
            // Move the highlight right behind the anchor so it is drawn under the menu
            if (container.lastChild != container.firstChild && cursor != anchor)
            {
                container.remove(cursor);
                Node after = anchor.next;
                if (after == null)
                    container.lastChild = cursor;
                cursor.next = after;
                anchor.next = cursor;
            }
            cursor.invalidate();
            Node firstItem = ((Controller) menu).item(0);
            Controller selected = list.item(list.selectedIndex);
            Node itemLabel = (Label) selected.child(0);
            Node leftPart = (Label) highlight.child(0);
            Node rightPart = (Label) highlight.child(1);
            // The bar starts 15 pixels left of the entry label and runs to the panel's right edge;
            // its right part sits 12 pixels left of the label, so label x 40 gives 25 and 28.
            short x = (short) (GameObject.locate(itemLabel.screenX(), itemLabel.screenY())[0] - 15);
            short width = (short) (rootPanel.width - x);
            // 18 pixels tall, or the first entry's height in library 25; the whole bar is 7 pixels
            // taller.
            short height = 18;
            if (libraryId == 25)
                height = firstItem.height;
            short rightX = (short) (GameObject.locate(itemLabel.screenX(), itemLabel.screenY())[0] - 12);
            leftPart.setSize(width, height);
            leftPart.setPosition(x, (short) 3);
            rightPart.setPosition(rightX, GameObject.locate(rightPart.left, rightPart.top)[1]);
            highlight.setSize(rootPanel.width, (short) (height + 7));
            moveHighlight(selected);
        }
    }

    /**
     * Shows the shared spinner (library 13 item 6) centred at the top of viewFrame's parent, so
     * parent width 176 and spinner width 24 give x 76; false detaches it.
     */
    public final void showSpinner(boolean shown)
    {
        Node spinner = (Controller) GameObject.app.canvas.resources.load(13, true).item(6);
        if (shown)
        {
            spinner.setParent(viewFrame.parent);
            spinner.setPosition((short) ((viewFrame.parent.width - spinner.width) / 2), (short) 0);
            return;
        }
        spinner.setParent((Controller) null);
    }

    /**
     * Creates the race view and places it in library item 37 at the bounds saved by load.
     */
    public final void attachRaceView()
    {
        raceView = GameObject.app.canvas.createRaceView();
        Controller container = (Controller) library.item(37);
        raceView.setParent(container);
        raceView.setBounds(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Shows the current view, hides the spinner and focuses the menu, then centres the view's
     * three icons at the bottom of viewFrame one pixel above its edge: a 100x80 frame and a 20x10
     * icon give x 40, y 69.
     */
    public final void refreshView()
    {
        views[value].show();
        showSpinner(false);
        activate();
        GameObject view = views[value];
        if (hasViews)
            view.redraw();
        else
            view.apply(new GameObject(11));
        for (int i = 0; i < 3; i++)
        {
            Node icon = view.icons[(byte) i];
            icon.setParent(viewFrame);
            icon.setBounds((short) ((viewFrame.width - icon.width) / 2), (short) (viewFrame.height - icon.height - 1), icon.width, icon.height);
        }
    }

    /**
     * Fills children 4 to 7 of the stats row with values[0], the average totals[0] / counts[0] (0
     * when there is no count; 450 over 3 gives 150), packed and minValue.
     */
    public final void fillStats()
    {
        Controller stats = (Controller) ((Controller) menu).item(0).child(1);
        GameObject records = GameObject.app.canvas.records;
        int[] numbers = new int[4];
        numbers[0] = records.values[0];
        int average;
        if (records.counts[0] != 0)
            average = records.totals[0] / records.counts[0];
        else
            average = 0;
        numbers[1] = average;
        numbers[2] = records.packed;
        numbers[3] = records.minValue;
        int i = 0;
        int column = 4;
        while (i < 4)
        {
            ((Label) stats.child(column)).setText(new Text(numbers[i]));
            i++;
            column++;
        }
    }

    /**
     * Outside intro phase 1 the slide also starts and reports 1002; the message sequence starts in
     * every phase.
     */
    public final void startMessage()
    {
        int intro;
        if (phase == 1)
            intro = 1;
        else
            intro = 0;
        if (intro == 0)
        {
            slideSequence.setListener(this, 1002);
            slideSequence.start();
        }
        messageSequence.start();
    }

    /**
     * Gives focus to the screen's interactive root: the race view on 19, the scene itself on an
     * inactive 18 dialog, otherwise the menu with its highlight; screen 16 also starts its
     * message.
     */
    public final void activate()
    {
        byte kind = this.screenType;
        if (kind != 18)
        {
            if (kind != 16)
            {
                if (kind != 19)
                {
                    GameObject.app.canvas.replaceRoot(menu);
                    placeHighlight();
                    return;
                }
                GameObject.app.canvas.replaceRoot(raceView);
                return;
            }
            GameObject.app.canvas.replaceRoot(menu);
            placeHighlight();
            startMessage();
            return;
        }
        if (!active)
        {
            GameObject.app.canvas.replaceRoot(this);
            return;
        }
        GameObject.app.canvas.replaceRoot(menu);
        placeHighlight();
    }

    /**
     * On score cards (4, 17) re-runs setup in edit mode once loaded, keeping the selected card;
     * for library 18 it refreshes the selected entry's child list.
     */
    public final void expandSelection()
    {
        byte kind = this.screenType;
        if (kind != 4 && kind != 17)
        {
            if (libraryId == 18)
            {
                Controller list = (Controller) menu;
                if (list.selectedIndex != -1)
                    ((Controller) list.item(list.selectedIndex).child(1)).refresh();
            }
            return;
        }
        if (loadState == 3)
        {
            editMode = true;
            setup();
        }
    }

    /**
     * Key handling: screen 11 swallows presses only; the race screen handles code entry on press
     * and stage actions on release; keys 5 and 6 then press the left or right softkey whenever
     * both exist, reporting handled even if that key is hidden.
     */
    public final boolean handleKey(int key, boolean pressed)
    {
        if (this.screenType != 11)
        {
            boolean handled;
            if (pressed)
            {
                if (this.screenType != 19)
                {
                    handled = false;
                }
                else
                {
                    // Four-digit code entry
                    GameObject cheat = GameObject.app.canvas.cheat;
                    int consumed;
                    // Presses are consumed while entry is open or for key 12.
                    if (!cheat.marked && key != 12)
                        consumed = 0;
                    else
                        consumed = 1;
                    int wasConsumed = consumed;
                    if (cheat.marked)
                    {
                        // Key 18 cancels entry and clears the digits.
                        if (key == 18)
                        {
                            cheat.marked = false;
                            cheat.packed = 0;
                            cheat.stage = 0;
                        }
                        else if (!cheat.enabled || cheat.packed != 0)
                        {
                            // Digits count once enabled is false (key 12 clears it) or a digit is
                            // already in; key k stands for digit k - 7, and the first digit is
                            // worth 1000, the second 100.
                            int place = 1;
                            for (int i = 1; i < 4 - cheat.packed; i++)
                            {
                                place *= 10;
                            }
                            cheat.stage += place * (key - 7);
                            cheat.packed++;
                            // After four digits entry closes: 1111 toggles slot 0; codes below
                            // 1000 are stored and toggle slot 1; codes from 9000 store code - 9000
                            // and toggle slot 2, so 9042 stores 42; 2222 toggles slot 3.
                            if (cheat.packed == 4)
                            {
                                cheat.marked = false;
                                int code = cheat.stage;
                                int index = 4;
                                if (1111 == code)
                                {
                                    index = 0;
                                }
                                else if (1000 > code)
                                {
                                    cheat.values[1] = code;
                                    index = 1;
                                }
                                else if (9000 <= code)
                                {
                                    cheat.values[2] = code - 9000;
                                    index = 2;
                                }
                                else if (2222 == code)
                                {
                                    index = 3;
                                }
                                if (index != 4)
                                {
                                    int slot = index;
                                    boolean toggled;
                                    if (!cheat.cheats[index])
                                        toggled = true;
                                    else
                                        toggled = false;
                                    cheat.cheats[slot] = toggled;
                                }
                                cheat.packed = 0;
                                cheat.stage = 0;
                            }
                        }
                    }
                    // Key 12 disarms entry and, if entry is not open, resets the timer.
                    if (key == 12)
                    {
                        if (!cheat.marked)
                            cheat.amount = 0;
                        cheat.enabled = false;
                    }
                    int result = wasConsumed;
                    // An unconsumed key 6 counts as handled while the right softkey shows; key 17
                    // switches to mode 62.
                    if (wasConsumed == 0)
                    {
                        if (6 == key && rightSoftkey.visible)
                        {
                            result = 1;
                        }
                        else if (17 == key)
                        {
                            GameObject.app.canvas.setMode(62);
                            result = 1;
                        }
                    }
                    keyState = 0;
                    if (result == 0)
                        handled = false;
                    else
                        handled = true;
                }
            }
            else if (this.screenType != 19)
            {
                handled = false;
            }
            else
            {
                boolean used = false;
                GameCanvas game = GameObject.app.canvas;
                GameObject race = game.race;
                int stage = race.stage;
                // On release of key 5 with the left softkey shown and the card in phase 3, stages
                // 1 to 4 store the card value and play sound 3, or 2 for stage 2 when the race
                // reports inPocket.
                if (race.stage >= 1 && race.stage <= 4)
                {
                    if (key == 5 && leftSoftkey.visible && 3 == currentStageSequence().phase)
                    {
                        storeStageValue();
                        int sound = 3;
                        if (race.stage == 2 && race.inPocket())
                            sound = 2;
                        game.audio.playSound((byte) sound, false);
                        used = true;
                        // On stage 4 the first release plays the card's subScene with the card as
                        // listener and pauses it; a later release, or any other stage, finishes
                        // the stage.
                        if (4 == stage && !stage4Sequence.paused)
                        {
                            Sequence card = stage4Sequence;
                            card.subScene.setListener(card, 0);
                            card.subScene.start();
                            card.paused = true;
                            card.scrollNode.halt();
                        }
                        else
                        {
                            race.finish();
                        }
                    }
                }
                else if (stage == 5)
                {
                    // Stage 5: key 5 lets the race run by itself.
                    if (key == 5 && leftSoftkey.visible)
                    {
                        race.enabled = true;
                        raceView.trigger((byte) 0);
                        used = true;
                    }
                }
                else if (6 == stage && key == 5 && leftSoftkey.visible)
                {
                    // Stage 6 triggers view action 1 but leaves the key unhandled.
                    raceView.trigger((byte) 1);
                }
                // Releasing key 12 with nothing else done arms code entry unless it is already
                // open.
                if (!used)
                {
                    GameObject cheat = game.cheat;
                    if (!cheat.marked && key == 12)
                        cheat.enabled = true;
                }
                handled = used;
            }
            if (rightSoftkey != null && leftSoftkey != null)
            {
                switch (key)
                {
                    case 5:
                        if (leftSoftkey.visible)
                        {
                            Controller button = leftSoftkey;
                            boolean released;
                            if (!pressed)
                                released = true;
                            else
                                released = false;
                            // press receives true on release and false on press.
                            button.press(released);
                        }
                        handled = true;
                        break;
                    case 6:
                        if (rightSoftkey.visible)
                        {
                            Controller button = rightSoftkey;
                            boolean released;
                            if (!pressed)
                                released = true;
                            else
                                released = false;
                            button.press(released);
                        }
                        handled = true;
                        break;
                    default:
                        break;
                }
            }
            return handled;
        }
        boolean handled = false;
        if (pressed)
            handled = true;
        return handled;
    }

    /**
     * Screen-specific actions: screens 15, 6, 18 and 14 handle a few codes and pass the rest to
     * handleCommonAction, which all other screens use directly.
     */
    public boolean handleAction(int action)
    {
        byte kind = this.screenType;
        if (kind != 14)
        {
            if (kind != 18)
            {
                if (kind != 6)
                {
                    if (kind != 15)
                        return handleCommonAction(action);
                    boolean handled = true;
                    GameCanvas game = GameObject.app.canvas;
                    switch (action)
                    {
                        // Action 41 goes to 43 when the canvas score is 1, else to 42.
                        case 41:
                        {
                            if (game.score != 1)
                            {
                                handleAction(42);
                                break;
                            }
                            handleAction(43);
                            break;
                        }
                        default:
                            handled = handleCommonAction(action);
                            break;
                    }
                    return handled;
                }
                GameCanvas game = GameObject.app.canvas;
                boolean handled = true;
                switch (action)
                {
                    // 10 applies the sound list (index 0 on) and plays or stops a preview on unit
                    // 1.
                    case 10:
                    {
                        boolean on;
                        if (((Controller) ((Controller) menu).item(0).child(1)).selectedIndex == 0)
                            on = true;
                        else
                            on = false;
                        game.settings.setSound(on);
                        if (on)
                        {
                            game.audio.playSound((byte) 1, false);
                            break;
                        }
                        game.audio.stopUnit((byte) 1);
                        break;
                    }
                    // 11 flips settings.marked.
                    case 11:
                    {
                        GameObject settings = game.settings;
                        boolean toggled;
                        if (!game.settings.marked)
                            toggled = true;
                        else
                            toggled = false;
                        settings.marked = toggled;
                        break;
                    }
                    // 12 applies list 2 (index 0 on), sounding a 1000 alert when on or halting the
                    // alert and vibration when off.
                    case 12:
                    {
                        int index = ((Controller) ((Controller) menu).item(2).child(1)).selectedIndex;
                        GameObject settings = game.settings;
                        boolean on;
                        if (index == 0)
                            on = true;
                        else
                            on = false;
                        settings.enabled = on;
                        if (game.settings.enabled)
                        {
                            game.audio.alert(1000);
                            break;
                        }
                        game.audio.subScene.halt();
                        GameObject.stopVibration();
                        break;
                    }
                    // 24 flags settings dirty and leaves through action 1.
                    case 24:
                    {
                        game.saved.enabled = true;
                        handleAction(1);
                        break;
                    }
                    default:
                        handled = handleCommonAction(action);
                        break;
                }
                return handled;
            }
            boolean handled = true;
            // -102 switches the left softkey to text 29 and action -102 once; a second -102 falls
            // to handleCommonAction, which does not list it.
            if (action == -102 && leftAction != -102)
            {
                leftTextId = 29;
                leftAction = -102;
                if (this.screenType == 18)
                    updateSoftkeys();
            }
            else
            {
                handled = handleCommonAction(action);
            }
            return handled;
        }
        GameObject settings = GameObject.app.canvas.settings;
        boolean handled = true;
        switch (action)
        {
            // -109 cancels: the saved parts and option are restored, the race refreshed, and
            // action 1 leaves.
            case -109:
            {
                GameObject current = GameObject.app.canvas.settings;
                GameObject parts = current.parts;
                parts.slots[0] = savedParts.slots[0];
                parts.slots[1] = savedParts.slots[1];
                current.option = active;
                GameObject.app.canvas.race.refresh();
                handleAction(1);
                break;
            }
            // 14 loads the chosen view and records it through chooseCharacter.
            case 14:
                selectView(((Controller) ((Controller) menu).item(1).child(1)).selectedIndex);
                GameObject.app.canvas.settings.chooseCharacter(((Controller) ((Controller) menu).item(1).child(1)).selectedIndex);
                break;
            // 15 and 16 apply one part list and redraw the current view.
            case 15:
                applyFirstPart();
                views[value].redraw();
                break;
            case 16:
                applySecondPart();
                views[value].redraw();
                break;
            case 20:
                applyOptionToggle();
                break;
            // 71 confirms: in edit mode an empty name runs 30, otherwise the name is stored in
            // settings and playerName and 51 runs; view mode leaves with 1.
            case 71:
            {
                if (editMode)
                {
                    GameCanvas input = (GameCanvas) ((Controller) ((Controller) menu).item(0).child(1)).child(3);
                    if (input.activeBoard.text.bytes[0] == 0)
                    {
                        handleAction(30);
                        break;
                    }
                    Text name = new Text(input.activeBoard.text);
                    settings.name = null;
                    settings.name = name;
                    GameObject.app.canvas.playerName = new String(name.bytes, 0, GameObject.lengthOf(name.bytes));
                    handleAction(51);
                    break;
                }
                handleAction(1);
                break;
            }
            default:
                handled = handleCommonAction(action);
                break;
        }
        return handled;
    }

    /**
     * Picks the screen 16 message: phase 1 shows the settings name then item 27, phase 3 item 15
     * plus stage / 100 (stage 250 gives 17), other phases one of items 12 to 14; the label is
     * sized to the text width and 17 pixels high.
     */
    public final void showMessage()
    {
        Text text;
        if (phase == 1)
        {
            Text line = GameObject.encodeText("");
            text = line;
            line.append(new Text(GameObject.app.canvas.settings.name));
            line.append((Text) library.item(27));
        }
        else if (phase == 3)
        {
            text = (Text) library.item(15 + GameObject.app.canvas.records.profile.stage / 100);
        }
        else
        {
            // Linear congruential step picks one of three messages
            GameObject core = GameObject.app;
            // The new seed is stored back; bits 16-30 modulo 3 choose the item, so amount 0 gives
            // seed 2531011, bits value 38 and item 14.
            int seed = GameObject.app.amount * 214013 + 2531011;
            core.amount = seed;
            text = (Text) library.item(12 + (short) (0 + (seed >> 16 & 0x7fff) % 3));
        }
        short width = (short) messageLabel.font.textWidth(text);
        messageLabel.setSize(width, (short) 17);
        messageLabel.setText(text);
    }

    /**
     * Updates one widget after an event using its flag bits: bit 2 on kind 21 resets to entry 0 on
     * param 1 except for -123, bit 3 rescrolls, and bit 0 restyles it by kind and returns true
     * unless the kind is unknown.
     */
    public final boolean updateItemState(Node node, int type, int param)
    {
        boolean handled = false;
        if (node instanceof Controller && Engine.testBit(((Controller) node).flags, (byte) 2))
        {
            Controller item = (Controller) node;
            if (item.kind == 21 && type != -123 && param == 1)
                item.select(0);
        }
        if (node instanceof Controller && Engine.testBit(((Controller) node).flags, (byte) 3))
        {
            Controller item = (Controller) node;
            item.scrollToSelection();
            item.updateArrows();
        }
        if (node instanceof Controller && Engine.testBit(((Controller) node).flags, (byte) 0))
        {
            Controller item = (Controller) node;
            boolean isFocused = item.focused;
            boolean isVisible = item.visible;
            boolean isPressed = item.pressed;
            handled = true;
            byte kind = item.kind;
            switch (kind)
            {
                case 1:
                case 11:
                case 12:
                    refreshItem(item, isFocused, kind);
                    break;
                case 3:
                    if (type == -127 && param == 1)
                        expandSelection();
                    break;
                // Kinds 4 and 6 swap the label image between the normal pair (library 12 items 25,
                // 26) and the focused pair (27, 28), resetting the text to refresh it.
                case 4:
                case 6:
                {
                    Label label = (Label) item.child(0);
                    Painter image = label.image;
                    ObjectReader images = GameObject.app.canvas.resources.load(12, true);
                    Painter normalFirst = (Painter) images.item(25);
                    Painter normalSecond = (Painter) images.item(26);
                    Painter focusedFirst = (Painter) images.item(27);
                    Painter focusedSecond = (Painter) images.item(28);
                    if (isFocused)
                    {
                        if (image == normalFirst)
                        {
                            label.image = focusedFirst;
                            label.setText(label.source);
                        }
                        else if (image == normalSecond)
                        {
                            label.image = focusedSecond;
                            label.setText(label.source);
                        }
                    }
                    else if (image == focusedFirst)
                    {
                        label.image = normalFirst;
                        label.setText(label.source);
                    }
                    else if (image == focusedSecond)
                    {
                        label.image = normalSecond;
                        label.setText(label.source);
                    }
                    // Label state 0 is normal, 1 pressed, and 2 when the item is not visible.
                    if (isVisible)
                    {
                        int state;
                        if (isPressed)
                            state = 1;
                        else
                            state = 0;
                        label.setState(state);
                        break;
                    }
                    label.setState(2);
                    break;
                }
                case 5:
                {
                    Label label = (Label) item.child(1);
                    if (isVisible)
                    {
                        int state;
                        if (isPressed)
                            state = 1;
                        else
                            state = 0;
                        label.setState(state);
                        break;
                    }
                    label.setState(2);
                    break;
                }
                case 8:
                {
                    // Kind 8 restyles itself and each child entry of body child 2; the child count
                    // is recounted on every pass.
                    Controller body = (Controller) item.child(1);
                    Controller entries = (Controller) body.child(2);
                    setItemFont((Label) item.child(0), isFocused, true);
                    moveHighlight(item);
                    body.setVisible(isVisible);
                    int index = 0;
                    while (true)
                    {
                        short count = 0;
                        for (Node child = entries.firstChild; child != null; child = child.next)
                        {
                            count++;
                        }
                        if (index >= count)
                            break;
                        Controller entry = (Controller) entries.child(index);
                        refreshItem(entry, entry.focused, entry.kind);
                        index++;
                    }
                    break;
                }
                // Kind 9 on the profile screen, once loaded, shows the confirm key only while the
                // editor holds the canvas root and has text.
                case 9:
                {
                    if (screenType != 14)
                    {
                        refreshTextItem(item, isFocused);
                        break;
                    }
                    refreshTextItem(item, isFocused);
                    int ready;
                    if (loadState == 3)
                        ready = 1;
                    else
                        ready = 0;
                    if (ready == 0)
                        break;
                    if (item.contains(GameObject.app.canvas.root))
                    {
                        int empty;
                        if (((GameCanvas) ((Controller) item.child(1)).child(3)).activeBoard.text.bytes[0] == 0)
                            empty = 1;
                        else
                            empty = 0;
                        boolean shown;
                        if (empty == 0)
                            shown = true;
                        else
                            shown = false;
                        showConfirm(shown);
                        break;
                    }
                    showConfirm(false);
                    break;
                }
                // Kind 10 gets the bold focus font and the highlight.
                case 10:
                    setItemFont((Label) item.child(0), isFocused, true);
                    moveHighlight(item);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * Called before unload: the race screen finishes and saves the run, menu screens remember and
     * reset their selection, and every screen then flushes settings.
     */
    public final void saveState()
    {
        byte kind = this.screenType;
        if (kind != 19)
        {
            // Types 9, 4, 5, 11, 18 and 17 keep no menu selection.
            if (kind != 9 && kind != 4 && kind != 5 && kind != 11 && kind != 18 && kind != 17)
            {
                if (menu != null)
                {
                    Controller list = (Controller) menu;
                    savedIndex = list.selectedIndex;
                    list.select(0);
                }
                flushSettings();
                return;
            }
            flushSettings();
            return;
        }
        // Only a built race screen is saved: the current card value is stored, stage 6 advances,
        // stage 5 fast-forwards in 1000 ms steps until the track finishes, then the track keeps
        // the race time and record.
        if (rootPanel != null)
        {
            attachRaceView();
            storeStageValue();
            GameObject race = GameObject.app.canvas.race;
            if (6 == race.stage)
            {
                race.next();
            }
            else if (5 == race.stage)
            {
                race.enabled = true;
                while (!race.track.finished)
                {
                    race.advance(1000);
                }
                race.complete();
                race.enabled = false;
            }
            race.track.save(race.time(), race.record());
        }
        flushSettings();
    }

    /**
     * Regular-weight variant.
     */
    public final void setItemFont(Label label, boolean focused)
    {
        setItemFont(label, focused, false);
    }

    /**
     * Fonts come from library 9: item 6 (bold) or 5 when focused while the menu holds the canvas
     * root, item 4 otherwise; the label is remeasured, made auto-sized and redrawn only when its
     * font changes.
     */
    public final void setItemFont(Label label, boolean focused, boolean bold)
    {
        ObjectReader fonts = GameObject.app.canvas.resources.load(9, true);
        GameObject font;
        if (focused && menu.contains(GameObject.app.canvas.root))
        {
            if (bold)
                font = (GameObject) fonts.item(6);
            else
                font = (GameObject) fonts.item(5);
        }
        else
        {
            font = (GameObject) fonts.item(4);
        }
        if (label.font != font)
        {
            label.font = font;
            label.measure();
            if (!label.autoSize)
                label.setAutoSize(true);
            label.invalidate();
        }
    }

    /**
     * Shows or hides the part icons in menu row rowIndex; entry i takes frame part * 3 + i of the
     * current view, so part 1 entry 2 uses frame 5.
     */
    public final void showPartIcons(int rowIndex, byte part, boolean shown)
    {
        Controller row = (Controller) ((Controller) menu).item(rowIndex).child(1);
        for (int i = 0; i < row.childCount; i++)
        {
            Label icon = (Label) ((Controller) row.item(i).child(0)).child(0);
            if (shown)
            {
                icon.setIcon(views[value].frames[part * 3 + (byte) i]);
                icon.setVisible(true);
            }
            else
            {
                icon.setVisible(false);
            }
        }
    }

    /**
     * Starts the run: active is cleared, a self-running race gets event 11 and any other gets
     * event 10 to prepare the view, then cues 5 and 6 play and left text 94 shows.
     */
    public final void startRun()
    {
        GameCanvas game = GameObject.app.canvas;
        active = false;
        if (!game.race.enabled)
            handleEvent(this, 10, 0);
        else
            handleEvent(this, 11, 0);
        overviewSequence.trigger((byte) 5);
        overviewSequence.trigger((byte) 6);
        showLeftText(94);
    }

    /**
     * Packs the current card's value into race.packed: stage 1 into bits 24-31, 2 into 16-23, 3
     * into 8-15; stage 4 goes through setSpin. Packed 0x80000000 and a stage 2 value of 0x40 give
     * 0x80400000; values are shifted without masking, so they are expected in 0 to 255.
     */
    public final void storeStageValue()
    {
        GameObject race = GameObject.app.canvas.race;
        switch (race.stage)
        {
            case 1:
                race.packed = stage1Sequence.level << 24 | race.packed & 0xffffff;
                return;
            case 2:
                race.packed = stage2Sequence.value() << 16 | race.packed & ~0xff0000;
                return;
            case 3:
                race.packed = stage3Sequence.value() << 8 | race.packed & ~0xff00;
                return;
            case 4:
                race.setSpin(stage4Sequence.value());
                break;
            default:
                break;
        }
    }

    /**
     * Writes the part list in menu entry 3 to slot 0 of the settings and of the current profile;
     * profiles exist only on screen 14.
     */
    public final void applyFirstPart()
    {
        GameObject parts = GameObject.app.canvas.settings.parts;
        short slot = (short) ((Controller) ((Controller) menu).item(3).child(1)).selectedIndex;
        parts.slots[0] = (byte) slot;
        profiles[value].slots[0] = (byte) slot;
    }

    /**
     * init plus a six-entry view array; hasViews makes refreshView redraw instead of applying a
     * new object.
     */
    public final void initWithViews(int libraryId)
    {
        init(libraryId);
        views = new GameObject[6];
        hasViews = true;
    }

    /**
     * Shared constructor setup: resets pendingAction and loadState, records the library id, halts
     * any alert and vibration, and sizes the scene to the canvas.
     */
    public final void init(int libraryId)
    {
        pendingAction = 0;
        loadState = 0;
        this.libraryId = libraryId;
        GameObject.app.canvas.audio.subScene.halt();
        GameObject.stopVibration();
        Node game = GameObject.app.canvas;
        short[] bounds = GameObject.toShorts(game.left, game.top, game.width, game.height);
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Same for menu entry 4 and slot 1.
     */
    public final void applySecondPart()
    {
        GameObject parts = GameObject.app.canvas.settings.parts;
        short slot = (short) ((Controller) ((Controller) menu).item(4).child(1)).selectedIndex;
        parts.slots[1] = (byte) slot;
        profiles[value].slots[1] = (byte) slot;
    }

    /**
     * Default message handling for every screen; item notifications -128, -127, -126, -125 and
     * -123 first restyle the source through updateItemState.
     */
    public final boolean handleSceneEvent(Node source, int type, int param)
    {
        if (type == -127 || type == -126 || type == -128 || type == -125 || type == -123)
            updateItemState(source, type, param);
        boolean handled = false;
        switch (type)
        {
            case -128:
                handled = false;
                break;
            // -127 on screen 6 with param 1 relabels the left softkey with item 4: kinds 7 and 8
            // clear its action, kind 1 sets action 9.
            case -127:
                if (screenType != 6)
                {
                    handled = false;
                    break;
                }
                if (source instanceof Controller && Engine.testBit(((Controller) source).flags, (byte) 0))
                {
                    Controller item = (Controller) source;
                    if (param == 1)
                    {
                        Text text = (Text) library.item(4);
                        if (item.kind == 8 || item.kind == 7)
                        {
                            setSoftkey(0, text, 0);
                            handled = true;
                            break;
                        }
                        if (item.kind == 1)
                        {
                            setSoftkey(0, text, 9);
                            handled = true;
                            break;
                        }
                    }
                }
                handled = false;
                break;
            case -126:
                handled = false;
                break;
            // -125 with param 0 runs the source widget's action.
            case -125:
                if (param == 0)
                {
                    handleAction((int) ((Controller) source).action);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // -123 with param 0 from the scene itself saves and unloads it when built and removes
            // it from the canvas.
            case -123:
                handled = false;
                if (param == 0)
                {
                    if (source == this)
                    {
                        if (rootPanel != null)
                        {
                            saveState();
                            unload();
                        }
                        GameObject.app.canvas.removeScene(this);
                    }
                    handled = true;
                }
                break;
            // -122 is a key press and -121 a release.
            case -122:
                handled = handleKey(param, true);
                break;
            case -121:
                handled = handleKey(param, false);
                break;
            // -120: on the race screen's stage 1, keys 3 and 4 move the gas level down or up by 6,
            // or 12 when repeating the last key, clamped to 0..255, so 250 plus 12 gives 255.
            case -120:
            {
                if (screenType != 19)
                {
                    handled = false;
                    break;
                }
                int changed = 0;
                if (1 == GameObject.app.canvas.race.stage && (3 == param || 4 == param))
                {
                    Sequence card = stage1Sequence;
                    int down;
                    if (3 == param)
                        down = 1;
                    else
                        down = 0;
                    int repeated;
                    if (keyState == param)
                        repeated = 1;
                    else
                        repeated = 0;
                    int step;
                    if (repeated != 0)
                        step = 12;
                    else
                        step = 6;
                    int delta;
                    if (down != 0)
                        delta = -step;
                    else
                        delta = step;
                    if (card.level + delta > 255)
                        card.level = 255;
                    else if (card.level + delta < 0)
                        card.level = 0;
                    else
                        card.level += delta;
                    GameCanvas view = raceView;
                    int gas = stage1Sequence.level;
                    if (view.phase != 3)
                        view.setGas(gas, false);
                    else
                        view.setGas(gas, false);
                    changed = 1;
                }
                // Every key is remembered for the repeat test, even ones not handled.
                keyState = param;
                if (changed == 0)
                {
                    handled = false;
                    break;
                }
                handled = true;
                break;
            }
            // -118: param 7 attaches and shows the canvas root; param 1 on library 22 hands the
            // message to the parent scene; otherwise loading starts with the busy state, the race
            // screen first creating its race view and loading its unit library.
            case -118:
                if (param == 7)
                {
                    attachToStack();
                    GameObject.app.canvas.replaceRoot(GameObject.app.canvas);
                }
                else
                {
                    if (param == 1 && this.libraryId == 22)
                    {
                        setParent((Controller) null);
                        parentScene.dispatchEvent(source, type, param);
                    }
                    else
                    {
                        GameObject.app.canvas.setBusy(true);
                        if (screenType != 19)
                        {
                            loadLibrary();
                        }
                        else
                        {
                            raceView = GameObject.app.canvas.createRaceView();
                            Sequence overview = overviewSequence;
                            for (int i = 0; i < 1; i++)
                            {
                                GameObject view = overview.units[i];
                                int id = view.amount;
                                view.library = GameObject.app.canvas.resources.load(id, true);
                            }
                            loadLibrary();
                        }
                    }
                }
                handled = true;
                break;
            // -116 saves and unloads a built scene, clearing currentId so release unloads the
            // library; it returns false so handleStackEvent can pop the scene.
            case -116:
                if (rootPanel != null)
                {
                    saveState();
                    GameObject.app.canvas.resources.currentId = -1;
                    unload();
                }
                handled = false;
                break;
            // -112 from the name editor on screen 14 hides confirm when the text is empty and
            // shows it when the first character arrives.
            case -112:
            {
                if (screenType != 14)
                {
                    handled = false;
                    break;
                }
                Text text = ((GameCanvas) source).activeBoard.text;
                if (text.bytes[0] == 0)
                    showConfirm(false);
                else if (param == 1 && GameObject.lengthOf(text.bytes) == 1)
                    showConfirm(true);
                handled = true;
                break;
            }
            // -111 pauses the same way as action 25 but reports unhandled.
            case -111:
            {
                GameCanvas game = GameObject.app.canvas;
                if (!game.paused)
                {
                    Node top = game.topScene;
                    if (top != null)
                        top.dispatchEvent(top, -116, -1);
                    game.paused = true;
                }
                GameObject.midlet.c();
                handled = false;
                break;
            }
            default:
                break;
        }
        return handled;
    }

    /**
     * Shows the right softkey with item 9 as its confirm label, or hides it with an empty label.
     */
    public final void showConfirm(boolean shown)
    {
        Text text;
        if (shown)
            text = (Text) library.item(9);
        else
            text = new Text();
        rightLabel.setText(text);
        rightSoftkey.setVisible(shown);
    }
}
