/*
 * Runs one of several scene-control roles, picked by the mode byte given at construction: timed
 * node timelines (mode 4), a scrolling text ticker (mode 10), a sound-channel manager (mode 5),
 * the in-race score and message HUD (modes 6 and 9), and staged screen transitions (modes 0, 1, 2,
 * 3 and 7). Most public methods branch on mode, so a caller must use each instance only through
 * the methods its mode handles. Instances nest: HUD and transition instances build mode-4 timers
 * (subScene, overlay) and a mode-10 ticker (menuScene). Finished timers report back through
 * dispatchEvent with event 14 and the stored resultCode. Setup has two stages: construction picks
 * the mode and fills basic state, then load() pulls nodes, labels and tables from resource bank
 * 29. unload() or dispose() releases them again.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class Sequence extends Node {

    /**
     * Number of sound channels in units and slotStates; every channel loop runs to this bound, so
     * with the value 1 only channel 0 exists.
     */
    private static final byte OVERLAY_COUNT = 1;

    public GameObject[] units;
    /**
     * Per channel, the sprite slot (0 to 3) it was last given by playSound, or 4 when idle;
     * stopUnit writes 4 and playSound stops a channel first whenever its state is not 4.
     */
    public byte[] slotStates;
    public SceneNode[] nodes;
    public SceneNode backNode;
    public SceneNode selectNode;
    public SceneNode scrollNode;
    public SceneNode overlayNode;
    public Label progressBar;
    public Label musicBar;
    public Label hintBox;
    public Node listener;
    public ObjectReader anchor;
    public ObjectReader offsetPoint;
    public Sequence menuScene;
    public short[] gradeTable;
    public short[] shadeTable;
    public short[] colorTable;
    /**
     * Transition stage: 0 idle (resetState, stop), 1 select node playing, 2 overlay playing, 3
     * scroll node playing; advancePhase and setupOverlay move it forward.
     */
    public byte phase;
    public int level;
    /**
     * Sent with event 14 by notifyListener (-1 after a listener is detached); in modes 0, 1, 2 and
     * 7 load() also sets it as the scale that updateScroll uses for scrollOffset.
     */
    public int resultCode;
    /**
     * For a mode-4 timer, true means it stops at its end instead of restarting; in the HUD it
     * blocks the default commands while the mode-10 ticker message runs.
     */
    public boolean paused;
    public Sequence overlay;
    /**
     * Mode 4: number of entries in nodes. Modes 0, 2 and 7: overlay length that advancePhase
     * compares against. Mode 10: base ticker duration used by startMove.
     */
    public int count;
    /**
     * Mode 4: end position of the timeline, with -1 meaning it never ends; modes 0, 2 and 7:
     * select length that advancePhase compares against.
     */
    public int threshold;
    public int scrollOffset;
    /**
     * Child mode-4 timer; its event 14 is what drives handleExitEvent, handleMenuEvent,
     * handleResultEvent and the mode-10 relay.
     */
    public Sequence subScene;
    public GameObject[] sprites;
    public Controller labelGroup;
    public Controller toggleGroup;
    public Controller menuRoot;
    public Controller boardGroup;
    public Controller dialogGroup;
    public Controller footerGroup;
    public Controller headerGroup;
    public Controller rootGroup;
    public Controller iconGroup;
    public Label title;
    public short[] levelTable;
    /**
     * When true, finishMove clears paused, so the mode-4 timer restarts each time it reaches its
     * end.
     */
    public boolean autoClose;
    public byte mode;
    public SceneNode fadeNode;
    public SceneNode primaryNode;

    /**
     * Only when settings are enabled: silences every busy channel through stopUnit(1), then runs
     * subScene as a timer of millis length, whose end reaches handleExitEvent and notifies the
     * root with 19. Returns whether the alert ran.
     */
    public final boolean alert(int millis) {
        if ( GameObject.app.canvas.settings.enabled ) {
            stopUnit((byte) 1);
            subScene.threshold = millis;
            subScene.start();
            // The device vibration only fires while the shared root is flagged silent.
            if ( GameObject.getSharedRoot().silent ) {
                Display.getDisplay(GameObject.app.midlet).vibrate(millis);
                System.currentTimeMillis();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Call on each tick during a transition. Once the select node has run past threshold it is
     * removed and the overlay starts (phase 2), or the scroll starts straight away when there is
     * no overlay. Once the overlay passes count, the scroll plays from scrollOffset and phase
     * becomes 3.
     */
    public final void advancePhase() {
        if ( 1 == phase && threshold < selectNode.position ) {
            detachSelect();
            if ( overlayNode != null ) {
                showOverlay();
                return;
            }
            GameObject.play(scrollNode, scrollOffset);
            phase = 3;
            return;
        }
        if ( 2 == phase && count < overlayNode.position ) {
            detachOverlay();
            GameObject.play(scrollNode, scrollOffset);
            phase = 3;
        }
    }

    /**
     * Advances the transition, then places title and progressBar horizontally by value() and
     * level, keeping title's current vertical position.
     */
    public final void backward() {
        advancePhase();
        // value() shifted up by 32 and divided by 255<<16 is value/255 in 16.16 fixed point; the
        // long product with level shifted down by 16 gives level*value/255. For example, value 255
        // gives exactly level, and 0 gives 0.
        int offset = (int) ((long) (int) (((long) (value() << 16) << 16) / 16711680) * level >> 16);
        // offsetPoint.lengthJ is read as 16.16 fixed point, so the integer x is taken with >> 16
        // below.
        ObjectReader pos = new ObjectReader(offset + offsetPoint.lengthJ, offsetPoint.index);
        Node posProvider = title;
        short[] posVec = GameObject.locate(posProvider.left, posProvider.top);
        short y = posVec[1];
        Node updater = title;
        updater.setPosition((short)((pos.lengthJ >> 16) - title.width / 2), y);
        // progressBar is centred using title.width, so both labels share the same left edge.
        progressBar.setPosition((short)((pos.lengthJ >> 16) - title.width / 2), y);
    }

    // ========== Command Cases ==========

    public final void dispatchCommand(byte id, int param) {
        // ids 6 to 8 redraw the score rows; 10 sets up the title screen groups; 11 and 12 reset
        // the dialog timers; all other ids are message commands that only run while not paused.
        switch (id) {
            case 6:
            case 7:
            case 8:
                // Case 8 is the same redraw with the player name message added to slot 1.
                if ( 8 == id ) {
                    showMessage((byte) 1, 115);
                }
                for (int i = 0; i < 5; i++) {
                    // On the last row (9) the fifth slot uses the special controller at child 6,
                    // which setHudState makes visible in place of child 4.
                    Controller ctrl = 9 == GameObject.app.canvas.race.player().scores.row && i == 4 ?
                        (Controller) iconGroup.child(6) :
                        (Controller) iconGroup.child(i);
                    Controller ctrl2 = ctrl;
                    Controller label = (Controller) ctrl.child(1);
                    int currentRow = GameObject.app.canvas.race.player().scores.row;
                    // With fewer than five rows played, slots line up with rows: rows up to the
                    // current one are filled (state 1 for the current row, 2 for earlier ones),
                    // later slots are cleared to state 0.
                    if ( currentRow < 5 ) {
                        if ( i <= currentRow ) {
                            GameObject.setState(ctrl2, (byte)(currentRow == i ? 1 : 2));
                            fillRow(label, i);
                        } else {
                            GameObject.setState(ctrl, (byte) 0);
                        }
                        GameObject.setFrame(ctrl2, i);
                    } else {
                        // From row 5 on, the five slots show the last five rows ending at the
                        // current one: for row 7, slot 0 shows row 3 and slot 4 shows row 7.
                        int newIdx = currentRow - (5 - (i + 1));
                        GameObject.setFrame(ctrl, newIdx);
                        // Row 9 has three value cells (labels 1, 2 and 4) plus the total in label
                        // 3, unlike the two cells fillRow writes.
                        if ( 9 == currentRow && i == 4 ) {
                            this.setHudState(true);
                            for (int j = 0; j < 3; j++) {
                                int labelId = j == 0 ? 1 : (j == 1 ? 2 : 4);
                                ((Label) label.child(labelId))
                                    .setText(GameObject.labelFor(
                                        GameObject.app.canvas.race
                                        .player().scores.cellAt(9, j)));
                            }
                            Label nameLabel = (Label)label.child(3);
                            Board board = GameObject.app.canvas.race.player().scores;
                            // A total of -1 is shown through labelFor; any other total is shown as
                            // a number.
                            int value = board.cells[board.columnIndex(9)];
                            if ( value == -1 ) {
                                nameLabel.setText(GameObject.labelFor(value));
                            } else {
                                nameLabel.setText(new Text(value));
                            }
                        } else {
                            this.setHudState(false);
                            GameObject.setState(ctrl2, (byte)(4 == i ? 1 : 2));
                            fillRow(label, newIdx);
                        }
                    }
                }
                // The running score is written into the first child of rootGroup's second child,
                // and the toggle group is shown through panel index 5.
                Label scoreDisplay = (Label)((Controller)rootGroup.child(1)).child(0);
                int score = GameObject.app.canvas.race.player().scores.score;
                Text composite = new Text(GameObject.encodeText(""));
                composite.append(new Text(score));
                scoreDisplay.setText(composite);
                setPanelVisible((byte) 5, true);
                break;
            // Case 10: the title shows the record score only while cheat 3 is on. param picks the
            // visible groups, and param 4 halts subScene instead of starting it.
            case 10:
                title.setVisible(false);
                if ( GameObject.app.canvas.cheat.cheats[3] ) {
                    Text prefix = GameObject.encodeText("");
                    prefix.append(new Text(GameObject.app.canvas.records.scores.score));
                    title.setText(prefix);
                    title.setVisible(true);
                }
                // param 1 shows menu and board, 0 menu only, 3 dialog and footer, 2 dialog only;
                // any other value leaves the groups as they are.
                if ( 1 == param ) {
                    menuRoot.setVisible(true);
                    boardGroup.setVisible(true);
                    dialogGroup.setVisible(false);
                    footerGroup.setVisible(false);
                } else if ( 0 == param ) {
                    menuRoot.setVisible(true);
                    boardGroup.setVisible(false);
                    dialogGroup.setVisible(false);
                    footerGroup.setVisible(false);
                } else if ( 3 == param ) {
                    menuRoot.setVisible(false);
                    boardGroup.setVisible(false);
                    dialogGroup.setVisible(true);
                    footerGroup.setVisible(true);
                } else if ( 2 == param ) {
                    menuRoot.setVisible(false);
                    boardGroup.setVisible(false);
                    dialogGroup.setVisible(true);
                    footerGroup.setVisible(false);
                }
                if ( 4 == param ) {
                    subScene.halt();
                } else {
                    // subScene's end comes back as event 14 with 10, which handleMenuEvent uses to
                    // detach it and fill the title.
                    subScene.setListener(this, 10);
                    subScene.start();
                }
                break;
            // Case 11: rewinds subScene, re-links the three meshes of units[0] to labelGroup and
            // its shape table, rebuilds it, then restarts the overlay timer one step forward;
            // resetDialog applies the matching -65536.
            case 11:
                subScene.seek(0);
                for (int i = 0; i < 3; i++) {
                    units[0].meshes[(byte)i].attach((Controller)null);
                    units[0].meshes[(byte)i].attach(labelGroup);
                    units[0].meshes[(byte)i].attach(units[0].shapeTable);
                }
                units[0].rebuild();
                this.overlay.halt();
                this.overlay.applyOffset(65536);
                this.overlay.start();
                // setPanelVisible with index 0 hides all three message labels.
                if ( !paused ) {
                    setPanelVisible((byte) 0, false);
                }
                break;
            case 12:
                resetDialog();
                break;
            default:
                // While paused (set by case 9 until the ticker ends), id 0 to 5 and 9 are ignored.
                // Otherwise the running ticker is first cancelled with its listener detached, so
                // it reports nothing.
                if ( !paused ) {
                    menuScene.listener = null;
                    menuScene.resultCode = -1;
                    menuScene.halt();
                    switch ( id ) {
                        case 0:
                            break;
                        case 1:
                            // playDefaultSound shows the player name message in slot 1 before the
                            // hint text goes to slot 2.
                            playDefaultSound();
                            showMessage((byte) 2, 98);
                            break;
                        case 2:
                            playDefaultSound();
                            showMessage((byte) 2, 99);
                            break;
                        case 3:
                            playDefaultSound();
                            showMessage((byte) 2, 100);
                            break;
                        case 4:
                            playDefaultSound();
                            showMessage((byte) 2, 101);
                            break;
                        case 5:
                            playDefaultSound();
                            showMessage((byte) 2, 115);
                            setPanelVisible((byte) 5, true);
                            break;
                        // Case 9 puts message 106 into progressBar, which menuScene scrolls, and
                        // pauses the commands until the ticker ends.
                        case 9:
                            showMessage((byte) 3, 106);
                            paused = true;
                            // menuScene is built with mode 10 in loadPanels, so startMove with a
                            // 4000 duration is the branch taken.
                            if ( menuScene.mode != 10 ) {
                                menuScene.finishMove(4000);
                            } else {
                                menuScene.startMove(4000);
                            }
                            // When the ticker ends, menuScene's handleDefaultEvent passes its
                            // event 14 on to this object as event 17 with 9, and handleMenuEvent
                            // then clears paused.
                            menuScene.setListener(this, 9);
                            break;
                    }
                }
                break;
        }
    }

    // ========== Event Handling ==========

    public final boolean dispatchEvent(Node sender, int eventId, int eventParam) {
        // Routes events by mode: plain screen modes go straight to the Node handling; the exit,
        // menu and result modes consume event 14 themselves, and every other mode (including 10)
        // relays it.
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
                return super.dispatchEvent(sender, eventId, eventParam);
            case 5:
                return handleExitEvent(sender, eventId, eventParam);
            case 6:
            case 9:
                return handleMenuEvent(sender, eventId, eventParam);
            case 7:
                return handleResultEvent(sender, eventId, eventParam);
            default:
                return handleDefaultEvent(sender, eventId, eventParam);
        }
    }

    /**
     * Relays a finished child timer (event 14) to this object's listener as event 17, carrying
     * this object's resultCode. All other events go to the Node handling, and the result is
     * whether either path handled them.
     */
    private boolean handleDefaultEvent(Node sender, int eventId, int eventParam) {
        boolean handled = false;
        if ( 14 == eventId ) {
            if ( listener != null ) {
                listener.dispatchEvent(this, 17, resultCode);
            }
            handled = true;
        }
        if ( !handled && !super.dispatchEvent(sender, eventId, eventParam) ) {
            return false;
        }
        return true;
    }

    /**
     * For the HUD modes, event 14 from a child timer is consumed and passed to the root as 13 with
     * the child's code; code 10, the title timer, also detaches it and shows the record score.
     */
    private boolean handleMenuEvent(Node sender, int eventId, int eventParam) {
        if ( 14 == eventId ) {
            if ( 10 == eventParam ) {
                subScene.listener = null;
                subScene.resultCode = -1;
                Text blob = GameObject.encodeText("");
                blob.append(new Text(GameObject.app.canvas.records.scores.score));
                title.setText(blob);
            }
            GameObject.app.canvas.notifyRoot(13, eventParam);
            return true;
        }
        // Event 17 is the relayed ticker end (see dispatchCommand case 9); it unpauses the message
        // commands and still reaches the Node handling.
        if ( 17 == eventId ) {
            paused = false;
        }
        return super.dispatchEvent(sender, eventId, eventParam);
    }

    /**
     * Mode 7: the end of subScene unpauses, detaches the timer and notifies the root with 8.
     */
    private boolean handleResultEvent(Node sender, int eventId, int eventParam) {
        if ( 14 == eventId ) {
            paused = false;
            subScene.listener = null;
            subScene.resultCode = -1;
            GameObject.app.canvas.notifyRoot(8, 0);
            return true;
        }
        return super.dispatchEvent(sender, eventId, eventParam);
    }

    /**
     * Mode 5: the end of the alert timer stops it and notifies the root with 19.
     */
    private boolean handleExitEvent(Node sender, int eventId, int eventParam) {
        if ( 14 == eventId ) {
            subScene.halt();
            GameObject.getSharedRoot();
            GameObject.app.canvas.notifyRoot(19, 0);
            return true;
        }
        return super.dispatchEvent(sender, eventId, eventParam);
    }

    // ========== Private Helpers ==========

    private void showMessage(byte slot, int nameId) {
        // Builds the text from item nameId of bank 29 and writes it to the label for slot (1
        // musicBar, 2 hintBox, 3 progressBar), then shows that panel; slot must be 1, 2 or 3,
        // since target is null for any other value.
        GameCanvas game = (GameCanvas)GameObject.app.canvas;
        ObjectReader bundle = game.resources.load(29, true);
        Text text = new Text(GameObject.encodeText(""));
        Text value = (Text) bundle.item(nameId);
        switch ( nameId ) {
            case 106:
                text.append(value);
                break;
            // For 115 the bundle text is not used: slot 1 gets the player's name from settings,
            // while other slots get an empty text.
            case 115:
                if ( 1 == slot ) {
                    text.append(game.settings.name);
                }
                break;
            default:
                text.append(value);
                break;
        }
        Label target = null;
        switch ( slot ) {
            case 1:
                target = musicBar;
                break;
            case 2:
                target = hintBox;
                break;
            case 3:
                target = progressBar;
                break;
        }
        target.setText(new Text(text));
        // Slot 1 and slot 2 both show musicBar and hintBox together; slot 3 shows progressBar
        // alone.
        setPanelVisible(slot, true);
    }

    /**
     * Shows the player name message in slot 1; no sound is played here.
     */
    private void playDefaultSound() {
        showMessage((byte) 1, 115);
    }

    // Fills the three value labels of a board row
    private void fillRow(Controller row, int index) {
        Label first = (Label) row.child(1);
        Board board = GameObject.app.canvas.race.player().scores;
        int value = board.cellAt(index, 0);
        int second = value;
        Label secondLabel;
        // A first cell of 10 writes labelFor(-1) in the first label and labelFor(10) in the
        // second, and the row's second cell is not read; otherwise the two cells are shown as they
        // are.
        if ( value == 10 ) {
            first.setText(GameObject.labelFor(-1));
            secondLabel = (Label) row.child(2);
        } else {
            first.setText(GameObject.labelFor(value));
            secondLabel = (Label) row.child(2);
            second = board.cellAt(index, 1);
        }
        secondLabel.setText(GameObject.labelFor(second));
        Label cellLabel = (Label) row.child(3);
        // The row total comes from the board's cell array; -1 goes through labelFor and any other
        // value is shown as a number.
        int cell = board.cells[board.columnIndex(index)];
        if ( cell == -1 ) {
            cellLabel.setText(GameObject.labelFor(cell));
            return;
        }
        cellLabel.setText(new Text(cell));
    }

    // ========== Unit / Visibility Management ==========

    public final void stopUnit(byte unitIdx) {
        // Index 2 does nothing; 1 stops every busy channel (state below 4); any other index clears
        // that channel's sound and marks it idle without calling stop().
        if ( 2 != unitIdx ) {
            if ( 1 == unitIdx ) {
                for (int i = 0; i < OVERLAY_COUNT; i++) {
                    if ( slotStates[i] < 4 ) {
                        units[i].stop();
                        units[i].setSound((GameObject)null);
                        slotStates[i] = 4;
                    }
                }
            } else {
                units[unitIdx].setSound((GameObject)null);
                slotStates[unitIdx] = 4;
            }
        }
    }

    /**
     * Indexes 0 to 3 share the three message labels and 4 to 5 the toggle group; passing
     * visible=false with any index in a group hides that whole group.
     */
    public final void setPanelVisible(byte index, boolean visible) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
                musicBar.setVisible(visible && (index == 1 || index == 2));
                hintBox.setVisible(visible && (index == 1 || index == 2));
                progressBar.setVisible(visible && index == 3);
                break;
            case 4:
            case 5:
                toggleGroup.setVisible(visible && index == 5);
                break;
        }
    }

    // ========== Constructors ==========

    private Sequence(SceneNode container, int threshold, boolean autoClose, int type) {
        // Builds a mode-4 timer over a single node; setupScroller uses this form to pass
        // autoClose.
        mode = (byte) type;
        initNodes(container, threshold, autoClose);
    }

    /**
     * Public mode-4 timer form with autoClose off, so the timer runs once per start.
     */
    public Sequence(SceneNode container, int threshold, int type) {
        mode = (byte) type;
        initNodes(container, threshold, false);
    }

    /**
     * Builds a mode-10 ticker over the given label with autoClose off; loadPanels uses this for
     * menuScene.
     */
    private Sequence(Controller iconGroup, Label progressBar, int type) {
        mode = (byte) type;
        setupScroller(iconGroup, progressBar, false);
    }

    public Sequence(Controller iconGroup, Label progressBar, boolean autoClose, int type) {
        mode = (byte) type;
        setupScroller(iconGroup, progressBar, autoClose);
    }

    /**
     * Sets only the mode-specific basics; nodes and labels for most modes arrive later in load().
     */
    public Sequence(int type) {
        mode = (byte) type;
        switch ( type ) {
            default:
                resultCode = -1;
                break;

            // Mode 5: all channels start idle, bank 1 is loaded, channels are shared with the
            // shared instance, and a mode-4 timer of length 1 reports back with code 0.
            case 5:
                units = new GameObject[OVERLAY_COUNT];
                slotStates = new byte[OVERLAY_COUNT];
                sprites = new GameObject[4];
                for (int i = 0; i < OVERLAY_COUNT; i++) {
                    slotStates[i] = 4;
                }
                ((GameCanvas) GameObject.app.canvas).resources.load(1, true);
                for (int i = 0; i < OVERLAY_COUNT; i++) {
                    units[i] = GameObject.getSharedInstance().channels[i];
                }
                subScene = new Sequence(new SceneNode(3), 1, 4);
                subScene.setListener(this, 0);
                break;

            case 6:
            case 9:
                createUnits();
                break;

            // Mode 0 also needs offsetPoint and anchor for backward(); level 0 keeps the computed
            // offset at 0 until it is changed.
            case 0:
                resetState();
                level = 0;
                offsetPoint = new ObjectReader(0, 0);
                anchor = new ObjectReader(0, 0);
                break;
            case 1:
                resetState();
                level = 128;
                break;
            case 2:
            case 7:
                resetState();
                break;
        }
    }

    // ========== Public Methods ==========

    public final void applyOffset(int delta) {
        // Mode 4 pushes the offset to each of its nodes; other modes use the Node behaviour.
        if ( mode != 4 ) {
            super.applyOffset(delta);
        } else {
            for (int i = 0; i < count; i++) {
                nodes[i].applyOffset(delta);
            }
        }
    }

    /**
     * Mode 4 advances each node with only the elapsed time. When the timeline reaches its end, it
     * snaps there, restarts unless paused, and then notifies its listener.
     */
    public final void update(int time, int elapsed) {
        if ( mode != 4 ) {
            super.update(time, elapsed);
        } else {
            for (int i = 0; i < count; i++) {
                nodes[i].update(0, elapsed);
            }
            // threshold -1 marks an endless timeline that never reports.
            if ( -1 != threshold ) {
                // finished when running backwards down to 0 or forwards up to the threshold
                boolean condition1 = (0 > nodes[0].rate() && 0 >= nodes[0].position) ||
                    (0 <= nodes[0].rate() && threshold <= nodes[0].position);
                // halt runs before start, so the restart picks its start position from the node's
                // direction again.
                if ( condition1 ) {
                    halt();
                    if ( !paused ) {
                        start();
                    }
                    notifyListener();
                }
            }
        }
    }

    public final void trigger(byte idx) {
        dispatchCommand(idx, -1);
    }

    /**
     * Mode 1 keeps the value in level; other modes use the listener node's width as the value.
     */
    public final int value() {
        if ( mode != 1 ) {
            return listener.width;
        }
        return level;
    }

    /**
     * Writes the value back where value() reads it; outside mode 1 this resizes the listener node
     * to width s with zero height.
     */
    public final void setValue(int s) {
        if ( mode != 1 ) {
            listener.setBounds((short) 0, (short) 0, (short) s, (short) 0);
        } else {
            level = s;
        }
    }

    // ========== Setup Methods ==========

    public final void load() {
        // Fills the nodes for the mode from bank 29. For transitions, threshold is the select
        // length, count the overlay length and resultCode the scroll scale; modes without a case
        // (including 9) load the HUD panels.
        switch (mode) {
            case 0:
                loadScreenRefs();
                ObjectReader bundle = ((GameCanvas) GameObject.app.canvas).resources.load(29, true);
                this.scrollNode = (SceneNode) bundle.item(88);
                // With this scale, updateScroll maps a value of 255 to a scroll offset of 1250.
                resultCode = 2500;
                this.overlayNode = (SceneNode) bundle.item(89);
                count = 250;
                selectNode = (SceneNode) bundle.item(87);
                threshold = 500;
                listener = (Node) bundle.item(25);
                title = (Label) bundle.item(27);
                progressBar = (Label) bundle.item(28);
                break;

            // Mode 1 has no select node, so advancePhase goes straight from the start to the
            // overlay stage.
            case 1:
                loadScreenRefs();
                bundle = ((GameCanvas) GameObject.app.canvas).resources.load(29, true);
                scrollNode = (SceneNode) bundle.item(81);
                resultCode = 500;
                overlayNode = (SceneNode) bundle.item(82);
                count = 1;
                listener = (Node) bundle.item(23);
                break;

            case 2:
                loadScreenRefs();
                bundle = ((GameCanvas) GameObject.app.canvas).resources.load(29, true);
                scrollNode = (SceneNode) bundle.item(85);
                resultCode = 2000;
                overlayNode = (SceneNode) bundle.item(86);
                count = 250;
                selectNode = (SceneNode) bundle.item(83);
                threshold = 250;
                listener = (Node) bundle.item(24);
                break;

            case 3:
                loadScreenRefs();
                break;

            // Mode 6 needs the toggle, icon and root groups in addition to the common HUD panels.
            case 6:
                bundle = ((GameCanvas) GameObject.app.canvas).resources.load(29, true);
                toggleGroup = (Controller) bundle.item(10);
                iconGroup = (Controller) bundle.item(13);
                rootGroup = (Controller) bundle.item(11);
                loadPanels();
                break;

            // Mode 7 adds the colour and level tables, the message labels and its own 250-long
            // timer, whose end reaches handleResultEvent.
            case 7:
                loadScreenRefs();
                bundle = ((GameCanvas) GameObject.app.canvas).resources.load(29, true);
                fadeNode = (SceneNode) bundle.item(84);
                // primaryNode remembers the first scroll node so resetTrack can return to it after
                // scrollNode is swapped.
                scrollNode = primaryNode = (SceneNode) bundle.item(91);
                resultCode = 2000;
                overlayNode = (SceneNode) bundle.item(92);
                count = 250;
                selectNode = (SceneNode) bundle.item(90);
                threshold = 250;
                listener = (Node) bundle.item(26);
                progressBar = (Label) bundle.item(29);
                musicBar = (Label) bundle.item(30);
                hintBox = (Label) bundle.item(31);
                title = (Label) bundle.item(32);
                gradeTable = (short[]) bundle.item(33);
                shadeTable = (short[]) bundle.item(34);
                colorTable = (short[]) bundle.item(35);
                levelTable = (short[]) bundle.item(36);
                subScene = new Sequence(
                    (SceneNode) bundle.item(93),
                    250,
                    4);
                break;

            default:
                loadPanels();
                break;
        }
    }

    /**
     * Mode 10 starts the ticker with a length taken from its text; mode 4 starts its nodes; other
     * modes use the Node playback.
     */
    public final void start() {
        if ( mode != 10 ) {
            if ( mode != 4 ) {
                super.startPlayback();
            } else {
                finishMove(-1);
            }
        } else {
            if ( mode != 10 ) {
                finishMove(-1);
            } else {
                startMove(-1);
            }
        }
    }

    /**
     * Mode 10 cancels the ticker timer with its listener detached, so nothing is reported; mode 4
     * snaps its nodes to the end of their direction.
     */
    public final void halt() {
        if ( mode != 10 ) {
            if ( mode != 4 ) {
                super.halt();
            } else {
                seek(-1);
            }
        } else {
            subScene.listener = null;
            subScene.resultCode = -1;
            subScene.halt();
        }
    }

    /**
     * Mode 4 ticks each of its nodes; other modes use the Node behaviour.
     */
    public final void tickUnits() {
        if ( mode != 4 ) {
            super.tickUnits();
        } else {
            for (int i = 0; i < count; i++) {
                nodes[i].tickUnits();
            }
        }
    }

    /**
     * Mode 10 cancels and disposes its timer and drops its label and track; mode 8 only drops the
     * listener; mode 4 snaps to its end and drops its nodes; other modes clear their channel
     * references.
     */
    public final void dispose() {
        if ( mode != 10 ) {
            if ( mode != 8 ) {
                if ( mode != 4 ) {
                    for (int i = 0; i < OVERLAY_COUNT; i++) {
                        units[i] = null;
                    }
                } else {
                    listener = null;
                    resultCode = -1;
                    halt();
                    for (int i = 0; i < count; i++) {
                        nodes[i] = null;
                    }
                    nodes = null;
                }
            } else {
                listener = null;
                resultCode = -1;
            }
        } else {
            listener = null;
            resultCode = -1;
            halt();
            iconGroup = null;
            progressBar = null;
            subScene.dispose();
            subScene = null;
            scrollNode = null;
            levelTable = null;
        }
    }

    /**
     * Transition modes undo their stages through tearDown; mode 7 also drops its tables and labels
     * and closes its timer; HUD modes release their child sequences.
     */
    public final void unload() {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                tearDown();
                break;
            case 6:
                destroyChildren();
                break;
            case 7:
                tearDown();
                progressBar = null;
                musicBar = null;
                gradeTable = null;
                shadeTable = null;
                colorTable = null;
                levelTable = null;
                hintBox = null;
                title = null;
                fadeNode = null;
                primaryNode = null;
                closeSubmenu();
                subScene.dispose();
                subScene = null;
                break;
            default:
                destroyChildren();
                break;
        }
    }

    /**
     * Both branches store the same pair: the node told when this sequence finishes, and the code
     * it receives.
     */
    public final void setListener(Node listener, int resultCode) {
        if ( mode != 4 ) {
            this.listener = listener;
            this.resultCode = resultCode;
            return;
        }
        this.listener = listener;
        this.resultCode = resultCode;
    }

    // ========== Unit Lifecycle ==========

    private void createUnits() {
        // The unit kind comes from the character of the first race part; unknown values get the
        // same kind as character 0.
        units = new GameObject[OVERLAY_COUNT];
        for (int i = 0; i < OVERLAY_COUNT; i++) {
            GameObject playerInfo = GameObject.app.canvas.race.scores.parts[0];
            switch (playerInfo.character) {
                case 0:
                    units[i] = new GameObject(10);
                    break;
                case 1:
                    units[i] = new GameObject(30);
                    break;
                case 2:
                    units[i] = new GameObject(33);
                    break;
                case 3:
                    units[i] = new GameObject(18);
                    break;
                case 4:
                    units[i] = new GameObject(21);
                    break;
                case 5:
                    units[i] = new GameObject(0);
                    break;
                default:
                    units[i] = new GameObject(10);
                    break;
            }
        }
    }

    // ========== Initialization ==========

    private void initNodes(SceneNode container, int threshold, boolean autoClose) {
        // A single node at index 0, with paused set so the timer stops at its end unless autoClose
        // clears it on start.
        resultCode = -1;
        this.nodes = null;
        count = 1;
        this.threshold = threshold;
        this.autoClose = autoClose;
        paused = true;
        nodes = new SceneNode[count];
        nodes[0] = container;
    }

    /**
     * Sets up the ticker: scrollNode animates progressBar through a two-key track, and a mode-4
     * timer holding it decides when the scroll is over. Its threshold starts at 0 and startMove
     * sets it later.
     */
    private void setupScroller(Controller iconGroup, Label progressBar, boolean autoClose) {
        resultCode = -1;
        this.iconGroup = iconGroup;
        this.progressBar = progressBar;
        // Base scroll duration; startMove adds more time for longer text.
        count = 2000;
        levelTable = GameObject.createTrack((short) 2, (byte) 2, (byte) 0, (byte) 2);
        this.scrollNode = new SceneNode(0);
        SceneNode scroll = this.scrollNode;
        scroll.parent = this.progressBar;
        scroll.frame = 0;
        scroll.delay = 0;
        this.scrollNode.keyframes = levelTable;
        SceneNode scroll2 = this.scrollNode;
        scroll2.offset = 1;
        scroll2.frame = 0;
        scroll2.delay = 0;
        // The holder node is what the child timer runs, so the scroll node advances as its child.
        SceneNode holder = new SceneNode(3);
        holder.addChild(this.scrollNode);
        subScene = new Sequence(holder, 0, autoClose, 4);
    }

    // ========== Cleanup Helpers ==========

    private void tearDown() {
        // Runs the select and overlay stages to their ends and removes them, in the same order as
        // setupOverlay, then stops the scroll and drops every stage reference.
        if (selectNode != null) {
            GameObject.play(selectNode, 0);
            phase = 1;
            selectNode.update(threshold, threshold);
            detachSelect();
        }
        if (overlayNode != null) {
            showOverlay();
            overlayNode.update(count, count);
            detachOverlay();
        }
        // stop() still needs scrollNode (and backNode for mode 7), so it runs before they are
        // cleared.
        stop();
        backNode = null;
        scrollNode = null;
        overlayNode = null;
        selectNode = null;
        listener = null;
        iconGroup = null;
    }

    /**
     * Disposes the child sequences and units and drops the panel references; resetDialog uses
     * overlay and subScene, so it runs before they are disposed.
     */
    private void destroyChildren() {
        menuScene.dispose();
        menuScene = null;
        labelGroup = null;
        resetDialog();
        overlay.dispose();
        overlay = null;
        for (int i = 0; i < OVERLAY_COUNT; i++) {
            units[i].unload();
        }
        subScene.dispose();
        subScene = null;
        menuRoot = null;
        boardGroup = null;
        dialogGroup = null;
        footerGroup = null;
        title = null;
        // Needs toggleGroup, so it runs before that field is cleared.
        setPanelVisible((byte) 4, false);
        headerGroup = null;
        musicBar = null;
        hintBox = null;
        progressBar = null;
        toggleGroup = null;
        iconGroup = null;
        rootGroup = null;
    }

    // ========== Level Loading / Unloading ==========

    public final void unloadLevel(int level) {
        // Marks every channel idle before the bank its sounds came from is unloaded.
        for (int i = 0; i < OVERLAY_COUNT; i++) {
            stopUnit((byte) i);
        }
        ((GameCanvas) GameObject.app.canvas).resources.unload(level);
    }

    /**
     * Loads the back node and icon group that every transition mode shares.
     */
    private void loadScreenRefs() {
        ObjectReader b = ((GameCanvas) GameObject.app.canvas).resources.load(29, true);
        backNode = (SceneNode) b.item(80);
        iconGroup = (Controller) b.item(22);
    }

    // ========== Reader-driven Panel Loading ==========

    private void loadPanels() {
        // Builds the HUD: message labels, the mode-10 ticker over progressBar, the dialog timer
        // and the title timer. units must already exist (createUnits in the constructor) before
        // their load() is called.
        ObjectReader b = ((GameCanvas) GameObject.app.canvas).resources.load(29, true);
        headerGroup = (Controller) b.item(5);
        musicBar = (Label) b.item(7);
        hintBox = (Label) b.item(8);
        progressBar = (Label) b.item(9);
        // The ticker shares progressBar with this object, so text written to message slot 3 is
        // what scrolls.
        menuScene = new Sequence(
            (Controller) b.item(6),
            progressBar,
            10);
        labelGroup = (Controller) b.item(20);
        overlay = new Sequence(
            (SceneNode) b.item(21),
            250,
            4);
        for (int i = 0; i < OVERLAY_COUNT; i++) {
            units[i].load();
        }
        title = (Label) b.item(14);
        // A 3250-long timer; dispatchCommand rewinds it in cases 11 and 12 and uses it for the
        // title in case 10.
        subScene = new Sequence(
            (SceneNode) b.item(15),
            3250,
            4);
        menuRoot = (Controller) b.item(18);
        boardGroup = (Controller) b.item(19);
        dialogGroup = (Controller) b.item(16);
        footerGroup = (Controller) b.item(17);
    }

    // ========== Scrolling / Overlay Helpers ==========

    public final void updateScroll(boolean compute) {
        // scrollOffset = value() * resultCode / 510, or 0 when compute is false. For example,
        // value 255 with resultCode 2000 gives 1000.
        scrollOffset = 0;
        if ( compute ) {
            scrollOffset = value() * resultCode / 510;
        }
    }

    /**
     * Reports the finish as event 14 with resultCode; with no listener nothing is sent.
     */
    public final void notifyListener() {
        if ( listener != null ) {
            listener.dispatchEvent(this, 14, resultCode);
        }
    }

    /**
     * Counterpart of dispatchCommand case 11: restarts the overlay timer one step back and rewinds
     * subScene.
     */
    private void resetDialog() {
        overlay.halt();
        overlay.applyOffset(-65536);
        overlay.start();
        subScene.seek(0);
    }

    /**
     * Shows exactly one of icon children 4 and 6, so the last score slot has only one visible
     * controller.
     */
    public final void setHudState(boolean show) {
        iconGroup.child(4).setVisible(!show);
        iconGroup.child(6).setVisible(show);
    }

    /**
     * Removes the select node from the canvas and stops it; does nothing when this mode has no
     * select node.
     */
    private void detachSelect() {
        if ( selectNode != null ) {
            ((GameCanvas) GameObject.app.canvas).removeNode(selectNode);
            selectNode.halt();
        }
    }

    private void detachOverlay() {
        if ( overlayNode != null ) {
            ((GameCanvas) GameObject.app.canvas).removeNode(overlayNode);
            overlayNode.halt();
        }
    }

    /**
     * Snaps each node to position, applies it at once and stops it, then removes this sequence
     * from the canvas, undoing finishMove's addNode.
     */
    public final void seek(int position) {
        if ( -1 == position ) {
            // -1 picks the end of the current direction: 0 when running backwards, threshold when
            // running forwards.
            position = 0 > nodes[0].rate() ? 0 : threshold;
        }
        for (int i = 0; i < count; i++) {
            nodes[i].position = position;
            nodes[i].update(0, 0);
            nodes[i].halt();
            ((GameCanvas) GameObject.app.canvas).removeNode((SceneNode) this);
        }
    }

    // ========== Public Delegates ==========

    public final void stop() {
        // Stops the scroll stage and returns the phase to idle; mode 7 also hides the icon group
        // and stops the back node, which finish() shows and plays again.
        switch (mode) {
            case 2:
                ((GameCanvas) GameObject.app.canvas).removeNode(scrollNode);
                scrollNode.halt();
                phase = 0;
                break;
            case 7:
                ((GameCanvas) GameObject.app.canvas).removeNode(scrollNode);
                scrollNode.halt();
                phase = 0;
                iconGroup.setVisible(false);
                ((GameCanvas) GameObject.app.canvas).removeNode(backNode);
                backNode.halt();
                break;
            default:
                ((GameCanvas) GameObject.app.canvas).removeNode(scrollNode);
                scrollNode.halt();
                phase = 0;
                break;
        }
    }

    /**
     * -1 marks the lengths and scale as unset until load() fills them.
     */
    private void resetState() {
        phase = 0;
        resultCode = -1;
        count = -1;
        threshold = -1;
        scrollOffset = -1;
    }

    /**
     * Bank 1 supplies sprite slots 0 and 1, and bank 2 slots 2 and 3, each from items 0 and 1; any
     * other bank is loaded without storing sprites.
     */
    public final void loadBank(int levelId) {
        ObjectReader b = ((GameCanvas) GameObject.app.canvas).resources.load(levelId, true);
        if ( levelId == 1 ) {
            sprites[0] = (GameObject) b.item(0);
            sprites[1] = (GameObject) b.item(1);
        } else if ( levelId == 2 ) {
            sprites[3] = (GameObject) b.item(1);
            sprites[2] = (GameObject) b.item(0);
        }
    }

    /**
     * Poses the scroll node at scrollOffset without running it, so the first frame is in place
     * while the overlay plays from 0.
     */
    public final void showOverlay() {
        scrollNode.position = scrollOffset;
        scrollNode.startPlayback();
        scrollNode.update(0, 0);
        scrollNode.halt();
        GameObject.play(overlayNode, 0);
        phase = 2;
    }

    /**
     * Detaches the timer before starting and halting it, so running it to its end reports nothing.
     */
    public final void closeSubmenu() {
        subScene.listener = null;
        subScene.resultCode = -1;
        subScene.start();
        subScene.halt();
        subScene.notifyListener();
    }

    /**
     * Rebuilds the two-key track each call. The label is widened to fit its text, then moves from
     * the icon group's right edge to fully past the left edge over param.
     */
    private void startMove(int param) {
        scrollNode.keyframes = null;
        levelTable = null;
        levelTable = GameObject.createTrack((short) 2, (byte) 2, (byte) 0, (byte) 2);
        levelTable[4] = 1;
        levelTable[5] = 0;
        // The label must be at least as wide as its text, or the final key at -width would not
        // take the whole text off screen.
        int width = progressBar.font.textWidth(progressBar.text);
        if ( progressBar.width < width ) {
            progressBar.setSize((short)width, progressBar.height);
        }
        if ( -1 == param ) {
            // Default length grows with text length: with count 2000, 23 bytes gives 2000 +
            // 2000*23/23 = 4000 and 46 bytes gives 6000.
            param = count + count * GameObject.lengthOf(progressBar.text.bytes) / 23;
        }
        GameObject.setKey(
            0, (short) 0,
            new int[]{iconGroup.width, 0},
            levelTable);
        GameObject.setKey(
            1, (short)param,
            new int[]{-width, 0},
            levelTable);
        scrollNode.keyframes = levelTable;
        // The child timer ends with the scroll; its event 14 with 0 is relayed by
        // handleDefaultEvent as event 17 to this ticker's listener.
        subScene.threshold = param;
        subScene.setListener(this, 0);
        subScene.start();
    }

    /**
     * Registers this sequence with the canvas and starts each node. A node still at 0 moves to
     * delay, where -1 means threshold when running backwards and 0 when running forwards, so a
     * backwards run starts from its end.
     */
    private void finishMove(int delay) {
        ((GameCanvas) GameObject.app.canvas).addNode((SceneNode) this);
        if ( -1 == delay ) {
            boolean condition = 0 > nodes[0].rate();
            delay = condition ? threshold : 0;
        }
        for (int i = 0; i < count; i++) {
            // Nodes already moved from 0 keep their position, so a restart resumes from where they
            // stopped.
            if ( 0 == nodes[i].position ) {
                nodes[i].position = delay;
            }
            nodes[i].startPlayback();
            nodes[i].update(0, 0);
        }
        if ( autoClose ) {
            paused = false;
        }
    }

    /**
     * Plays the sprite in slot on a channel, only when that sprite is loaded and settings.total is
     * not 0.
     */
    public final void playSound(byte slot, boolean loop) {
        GameObject settings = GameObject.app.canvas.settings;
        if ( sprites[slot] != null && settings.total != 0 ) {
            int action = 2;
            switch (slot) {
                case 0:
                    action = 0;
                    break;
                case 2:
                case 3:
                    action = 1;
                    break;
            }
            // Every action value maps to index 0, so each sound uses channel 0, the only channel
            // OVERLAY_COUNT allows.
            int index = 1;
            switch (action) {
                case 0:
                    index = 0;
                    break;
                case 1:
                    index = 0;
                    break;
                case 2:
                    index = 0;
                    break;
            }
            // A busy channel is stopped before it takes the new sprite; the slot number is then
            // recorded as its state.
            if ( 4 != slotStates[index] ) {
                units[index].stop();
            }
            slotStates[index] = slot;
            units[index].setLooping(loop);
            units[index].setSound(sprites[slot]);
            GameObject unit = units[index];
            // A sound in state 200 has its player created if needed and is placed into the shared
            // four-entry cache before it can start.
            if ( unit.sound.getState() == 200 ) {
                GameObject sound = unit.sound;
                if ( sound.player == null ) {
                    sound.createPlayer();
                }
                // The cache, its stamps and the stamp counter belong to the shared instance, so
                // every sequence shares these four slots.
                GameObject shuffle = GameObject.getSharedInstance();
                boolean firstAttempt = true;
                boolean done = false;
                while ( !done ) {
                    GameObject.lock();
                    try {
                        boolean cached = false;
                        if ( sound.player.getState() != 300 ) {
                            // pick a cache slot: a free one on the first attempt, else evict the lowest-ranked entry
                            String path = sound.getName();
                            int priority = Integer.MAX_VALUE;
                            int next = -1;
                            GameObject[] cache = shuffle.cache;
                            int[] priorities = shuffle.cacheStamps;
                            GameObject.lock();
                            int free = -1;
                            for (int j = 0; j < 4 && free == -1; j++) {
                                if ( cache[j] != null ) {
                                    // An entry with the same name scores its bare stamp; any other
                                    // entry scores its stamp plus 0x70000000. With stamps 3, 7, 2
                                    // and 9 where only slot 1 matches, slot 1 (score 7) is picked;
                                    // otherwise the oldest stamp wins.
                                    int delta = priorities[j] +
                                        (cache[j].getName().equals(path) ? 0 : 0x70000000);
                                    if ( delta < priority ) {
                                        priority = delta;
                                        next = j;
                                    }
                                } else if ( firstAttempt ) {
                                    free = j;
                                }
                            }
                            // A free slot wins outright. Otherwise the chosen entry is released if
                            // a channel is still playing it, or disposed if none is.
                            if ( free != -1 ) {
                                next = free;
                            } else if ( next != -1 ) {
                                GameObject held = cache[next];
                                boolean skip = false;
                                for (int k = 0; k < OVERLAY_COUNT; k++) {
                                    if ( shuffle.channels[k].sound == held ) {
                                        skip = true;
                                        break;
                                    }
                                }
                                if ( skip ) {
                                    held.release();
                                } else {
                                    held.dispose();
                                }
                            }
                            GameObject.unlock();
                            // Prefetch runs outside the lock; the slot and a fresh stamp are
                            // written back under the lock.
                            if ( next != -1 ) {
                                sound.player.prefetch();
                                GameObject.lock();
                                shuffle.cache[next] = sound;
                                shuffle.cacheStamps[next] = shuffle.stampCounter++;
                                GameObject.unlock();
                                cached = true;
                            }
                        }
                        // after caching, check the player state once more
                        done = !cached;
                    } catch (Throwable t) {
                        // the first failure tries again without a free slot (evicting), a second one gives up
                        done = !firstAttempt;
                        firstAttempt = false;
                    }
                    GameObject.unlock();
                }
            }
            // Starts playback only when the sound reached state 300 and neither the channel nor
            // the shared instance is silent; any failure leaves the sound unstarted.
            GameObject.lock();
            try {
                if ( unit.sound.getState() == 300 && !unit.silent && !GameObject.getSharedInstance().silent ) {
                    unit.sound.player.start();
                }
            } catch (Throwable t) {
                // ignore
            }
            GameObject.unlock();
        }
    }

    /**
     * Skips straight to the scroll stage: computes scrollOffset, runs the select and overlay
     * stages to their ends and removes them, then plays the scroll from scrollOffset.
     */
    public final void setupOverlay(boolean compute) {
        updateScroll(compute);
        if (selectNode != null) {
            GameObject.play(selectNode, 0);
            phase = 1;
            selectNode.update(threshold, threshold);
            detachSelect();
        }
        if (overlayNode != null) {
            showOverlay();
            overlayNode.update(count, count);
            detachOverlay();
        }
        GameObject.play(scrollNode, scrollOffset);
        phase = 3;
    }

    /**
     * Undoes mode 7's stop(): besides jumping to the scroll stage it shows the icon group again
     * and replays the back node.
     */
    public final void finish(boolean compute) {
        setupOverlay(compute);
        iconGroup.setVisible(true);
        GameObject.play(backNode, 0);
    }

	/**
	 * If scrollNode was swapped away from primaryNode, the swapped node is taken off the scene and
	 * stopped before primaryNode is restored.
	 */
	public final void resetTrack()
	{
		if(scrollNode != primaryNode)
		{
			scrollNode.removeFromScene();
			scrollNode.halt();
			scrollNode = primaryNode;
		}
	}

    // ========== Callback ==========

    public final void paint(Painter painter) {
        // no-op
    }
}
