/*
 * Runs one playable level: it builds the map, entities and menus over several frames, then drives
 * play through a phase number and a per-phase step counter that update() dispatches every frame.
 * loadStage0 and loadStage1 each count a step field down and do one chunk of work per call, and
 * loadStage1 ends by setting phase 6, so the first update resets the level through resumeLevel.
 * From there control moves from the intro dialog to the objective tour, then the first-objective
 * dialog, then play. Play can then lead to pause, failure, objective dialogs, an alarm pan or the
 * win screen. A camera target is clamped to the map, and the camera position moves toward it in
 * fixed steps. syncSprites pushes that position to the renderer and every entity. Touching a
 * checkpoint strip snapshots hero, door, pickup and objective state, and a failed run restarts
 * from that snapshot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ResultStage extends GameCanvasBase {
    // Mapas
    private SpriteData level; //custom data containing the level structure

    // Componentes del mapa
    private ActionSprite[] lasers;
    /**
     * This and the other entity arrays are each sized in one odd loadStage1 step and filled in the
     * next even step. lasers, guards, doors, transits and objectives are also published as static
     * GameEntity fields, while props and pickups stay local.
     */
    private BattleScreen[] props;
    private GameScene[] guards;
    private PlayerUnit[] doors;
    private StageScreen[] transits;
    private ActionSlot[] pickups;
    private MoveScreen[] objectives;

    /**
     * Holds one marker sprite per objective, indexed like objectives and level.rects;
     * updateObjectiveMarkers shows, hides and moves these markers.
     */
    private SpriteManager objectiveMarkers;
    
    /**
     * Recreated in loadStage1 step 0, with onExit on any previous instance first, and shared
     * through GameEntity.hero once the layers are added.
     */
    private GameWorld hero;
    
    // Renderizado
    private TiledBackground renderer;

    // Input del teclado convertido a métodos
    private KeyMap input = null;

    /**
     * Fetched in loadStage0 step 7; update() asks it to refresh its type every frame after
     * loading.
     */
    private DeviceProfile device;

    // Estados del juego
    private int phase;
    /**
     * Sub-step within the current phase; every phase change below resets it to 0. phase picks the
     * update handler: 0 tour, 1 play, 2 pause menu, 4 fail menu, 5 win, 6 reset or resume, 7
     * intro, 8 first objective, 9 objective dialog, 13 alarm pan.
     */
    private int step;
    /**
     * Tour counter: tourStep / 2 is the objective being visited, and its parity tells panning
     * (even) from waiting (odd).
     */
    private int tourStep;
    /**
     * Index into level.strips of the last saved checkpoint, or -1, which makes resumeLevel reset
     * the whole level instead of restoring from a strip.
     */
    private int checkpoint;
    /**
     * Strip the hero overlaps in the current frame, or -1. It only stops the same strip from being
     * saved again every frame while the hero stands on it.
     */
    private int touchedCheckpoint;

    // Menu
    private SpriteManager pauseMenu;
    private SpriteManager failMenu;
    private SpriteManager winMenu;
    private SaveData game;
    private Board subtitle;
    private ShadowPanel dialog;
    private CursorListScreen menuList;
    /**
     * True while the two-option confirm sub-screen of the pause menu is shown instead of the item
     * list.
     */
    private boolean menuOpen;
    /**
     * Outcome of the confirm sub-screen: 0 and 1 come from the chosen list item, -1 means go back
     * to the list.
     */
    private int menuChoice;
    
    /**
     * Visible area in pixels, capped to the map size in loadStage0 step 3.
     */
    private int viewWidth, viewHeight;
    /**
     * Map size in pixels, tile size times grid count; together with the view size it bounds every
     * camera clamp.
     */
    private int mapWidth, mapHeight;
    /**
     * Current camera top-left in map pixels; stepCamera moves it and syncSprites publishes it.
     */
    private int[] cameraPos;
    /**
     * Clamped destination for the camera, written only by setCamera.
     */
    private int[] cameraTarget;
    /**
     * Pixels per frame per axis that stepCamera moves; viewWidth / 10, so 24 for a 240-pixel view.
     */
    private int cameraStep;
    /**
     * Compared against GameEntity.objectivesDone to detect a cleared level. It is also added to
     * the base dialog text index in updateLevelAdvance.
     */
    private int objectiveCursor;

    /**
     * Keeps SaveData.level as it is and unloads layer-cache slots 0 and 1 before loading starts.
     * It also clears the paused flag inherited from the base class.
     */
    public ResultStage() {
        progressPanel.startProgress(23);
        if (input == null) {
            input = KeyMap.getInstance();
        }
        game = (SaveData) App.saveData;
        LayerCache tMgr = LayerCache.getInstance();
        tMgr.unload(0);
        tMgr.unload(1);
        paused = false;
    }

    /**
     * Same setup as the default constructor, except it sets SaveData.level to -1 and leaves paused
     * alone. Level -1 later selects texts 84 and 85 and exit scene state 1.
     */
    public ResultStage(int state) {
        progressPanel.startProgress(15);
        if (input == null) {
            input = KeyMap.getInstance();
        }
        game = (SaveData) App.saveData;
        // Static, so it affects every later reader of SaveData.level, including the dialog and
        // exit choices below.
        SaveData.level = -1;
        LayerCache tMgr = LayerCache.getInstance();
        tMgr.unload(0);
        tMgr.unload(1);
    }

    /**
     * Each call does one chunk of loading. Step 0 jumps to 7, and the steps then run downward, so
     * sprites (7), the win menu (6), the fail menu (5), the level mode (4) and the renderer (3)
     * all exist before step 2 places map sprites into the renderer.
     */
    public void loadStage0() {
        switch (loadStep) {
            case 0:
                level = App.level;
                GameEntity.config = level;
                GameEntity.frozen = false;
                // Jump to the highest step; the decrements in the other cases then walk back down
                // through 6, 5, 4 and so on.
                loadStep = 7;
                progressPanel.advance();
                break;
            case 1:
                progressPanel.advance();
                loadStep--;
                break;
            case 2:
                // Base ids per sprite type, one entry per row of the tables below. The type index
                // i from level.byType picks the entry.
                int[] baseSheetIds = {9239, 4113, 5138, 9239, 7190, 8207, 9239};
                int[] baseShapeIds = {9222, 4101, 5125, 9222, 7173, 8197, 9222};

                // offset added to both base tile ids, per sprite type
                int[][] idOffsets = {
                    {0, 0, 0, 0, 1, 2, 3},
                    {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5},
                    {0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5,
                        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                        7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                        7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                        7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                        7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                        7, 7, 7, 7, 7, 7, 7},
                    {0, 0, 0, 0, 1, 2, 3},
                    {0, 0, 1, 1, 2, 2, 2, 2, 3, 4, 4, 5, 5, 5, 6, 10, 10, 2, 10, 6, 10, 7, 7, 7, 7, 10, 7, 10, 7, 10, 8, 8, 8, 8, 9, 11, 5, 10, 5, 5, 5, 5, 5, 1, 11, 5, 5},
                    {0, 0, 0, 1, 1, 1, 1, 0, 0, 2, 2, 3, 3, 3, 3, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 3, 2, 2, 1, 3, 2, 3, 2, 2, 3, 3, 3},
                    {0, 0, 0, 0, 0, 1, 2, 3, 1, 5, 5, 5, 5, 5, 5, 6, 6, 6, 7, 7, 8, 5, 8, 8, 8, 8, 8, 5, 5, 5, 5, 8, 8, 8, 8, 5, 5, 5, 5, 8, 8, 8, 8, 5, 5, 5, 5, 0,
                        9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, 5, 5, 5, 5, 1, 1, 10, 10, 4, 5, 5, 10, 8, 8, 8, 8, 8, 8, 0, 0}
                };

                // Frame to show for each variant, with the same shape as idOffsets. Both tables
                // are indexed by the placement's variant number, so every variant stored in the
                // level must be below the matching row length.
                int[][] frameIndices = {
                    {0, 0, 0, 0, 1, 2, 3},
                    {0, 1, 2, 0, 1, 2, 3, 4, 0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5, 6, 7, 7, 8, 9, 10},
                    {0, 1, 2, 3, 4, 5, 6, 0, 1, 7, 8, 9, 10, 11, 12, 0, 1, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 0, 1,
                        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                        10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                        20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                        30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
                        40, 41, 42, 43, 44, 45, 46},
                    {0, 0, 0, 0, 1, 2, 3},
                    {0, 1, 0, 1, 0, 1, 2, 3, 0, 0, 1, 0, 1, 2, 0, 0, 1, 4, 2, 1, 3, 0, 1, 2, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 0, 0, 3, 7, 4, 5, 6, 7, 8, 2, 1, 9, 10},
                    {0, 1, 2, 0, 1, 2, 3, 3, 4, 0, 1, 0, 1, 2, 3, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 2, 4, 17, 3, 4, 5, 18, 5, 19, 6, 7, 20, 21, 22},
                    {0, 1, 2, 3, 4, 0, 0, 0, 3, 0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 1, 0, 6, 1, 2, 3, 4, 5, 7, 8, 9, 10, 6, 7, 8, 9, 11, 12, 13, 14, 10, 11, 12, 13, 15, 16, 17, 18, 0,
                        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 1, 19, 20, 21, 22, 2, 4, 0, 1, 0, 23, 24, 2, 14, 15, 16, 17, 18, 19, 5, 6}
                };

                // Indexed as [type][placement][field], where field 0 is the variant, 1 is x and 2
                // is y; a type with no placements is null and is skipped.
                int[][][] spritePlace = level.byType;

                int total = 0;
                for (int i = 0; i < level.typeCounts.length; i++) {
                    total += level.typeCounts[i];
                }
                // Sized to the sum of all per-type counts so every addSprite below fits. The flag
                // passes whether the map is taller than it is wide.
                renderer.initSprites(total, mapWidth < mapHeight);

                for (int i = 0; i < spritePlace.length; i++) {
                    if (spritePlace[i] != null) {
                        for (int j = 0; j < spritePlace[i].length; j++) {
                            // Worked example: type 0 with variant 4 gives offset 1, so sheet 9239
                            // + 1 = 9240, shape 9222 + 1 = 9223, and frame index 1.
                            int sheetId = baseSheetIds[i] + idOffsets[i][spritePlace[i][j][0]];
                            int shapeId = baseShapeIds[i] + idOffsets[i][spritePlace[i][j][0]];
                            ResourcePool.acquire(sheetId, shapeId);
                            // Takes the frame from the shape slot the acquire call just filled, so
                            // acquire must come first for each placement.
                            renderer.addSprite(ResourcePool.shapes[ResourcePool.getShapeSlot()].getFrame(frameIndices[i][spritePlace[i][j][0]]), spritePlace[i][j][1], spritePlace[i][j][2], 0);
                        }
                    }
                }

                progressPanel.advance();
                loadStep--;
                break;
            case 3:
                // Builds the renderer and tile grid only on first load; a reload keeps the
                // existing renderer and only resets its offset and the entity view settings.
                if (renderer == null) {
                    //visible camera size
                    viewWidth = 240;
                    viewHeight = 320;

                    // Example: 16-pixel tiles in 10 columns give a 160-pixel-wide map, so the 240
                    // view width is cut to 160 and the horizontal camera clamps pin x at 0.
                    mapWidth = level.tileWidth * level.gridCols;
                    mapHeight = level.tileHeight * level.gridRows;

                    // view never larger than the map
                    if (viewWidth > mapWidth) {
                        viewWidth = mapWidth;
                    }
                    if (viewHeight > mapHeight) {
                        viewHeight = mapHeight;
                    }

                    renderer = TiledBackground.createBuffered(viewWidth, viewHeight);
                    renderer.setTileMap(level.gridCols, level.gridRows, ResourceManager.getImage(level.tilesetImage), level.tileWidth, level.tileHeight);
                    for (int j = 0; j < level.gridRows; j++) {
                        for (int i = 0; i < level.gridCols; i++) {
                            // level.grid is row-major, so cell (i, j) is at j * gridCols + i.
                            renderer.setCell(i, j, level.grid[j * level.gridCols + i]);
                        }
                    }
                }
                // Puts the map view back at the top-left origin; the camera moves it later.
                renderer.setOffset(0, 0);

                // The entity view is three views wide and tall; syncSprites offsets its position
                // back by one view, which pairs with this size.
                GameEntity.setViewSize(viewWidth * 3, viewHeight * 3);
                GameEntity.setUnitSize(level.tileHeight * 4);

                loadStep--;
                progressPanel.advance();
                break;
            case 4:
                // Passes the current level number, which is -1 after the int constructor.
                level.setMode(SaveData.level);

                loadStep--;
                progressPanel.advance();
                break;
            case 5:
                // Two slots, filled only when the level is failed and emptied again by
                // resumeLevel. It draws on layer 100 with a filled background in color 0.
                failMenu = new SpriteManager();
                failMenu.allocate(2);
                failMenu.setBackColor(0);
                failMenu.setFillBackground(true);
                failMenu.setVisible(false);
                failMenu.setLayer(100);
                addLayer(failMenu);

                loadStep--;
                progressPanel.advance();
                break;
            case 6:
                winMenu = new SpriteManager();
                winMenu.allocate(2);
                winMenu.setLayer(100);
                winMenu.setVisible(false);
                addLayer(winMenu);

                loadStep--;
                progressPanel.advance();
                break;
            case 7:
                // Status overlay with four entries. Entry 1 is repositioned to (240, 320) on
                // resume, entry 2's box sizes the timer bar and entry 3 shows the outfit frame. It
                // starts hidden until play begins.
                spriteManager = new SpriteManager();
                spriteManager.allocate(4);
                spriteManager.addSprite(14339, 14336, 0, 0, 0);
                spriteManager.addAnimated(14339, 14336, 2, 240, 320);
                spriteManager.addSprite(14339, 14336, 3, 0, 0);
                spriteManager.addStatic(14338);
                device = DeviceProfile.getInstance();
                spriteManager.setLayer(100);
                spriteManager.setVisible(false);
                addLayer(spriteManager);

                loadStep--;
                progressPanel.advance();
                break;
        }
    }

    public void paint(Graphics g) {
        if (renderer != null) {
            renderer.paint(g);
        }
    }

    /**
     * Builds the level's entities one chunk per call. Step 0 jumps to 13, and each odd step
     * disposes the old array and sizes a new one before the even step below it fills it. Step 1
     * then wires everything into layers and hands control to update() through phase 6.
     */
    public void loadStage1() {
        switch (pending1) {
            case 0:
                // Disposes any hero from an earlier load before replacing it.
                if (hero != null) {
                    hero.onExit();
                    hero = null;
                }
                hero = new GameWorld();
                hero.beginTurn(level.heroStart[0], level.heroStart[1], level.heroStart[2]);
                // Jump to the highest step, so entity arrays are built from pickups down to guards
                // before step 1 needs all of them.
                pending1 = 13;
                progressPanel.advance();
                break;
            case 1:
                tourStep = 0;
                // One objective per level rectangle. Step 1 assumes rectCount is at least 1, since
                // it reads objectives[0] and level.rects[0].
                objectives = new MoveScreen[level.rectCount];
                for (int i = 0; i < objectives.length; i++) {
                    objectives[i] = new MoveScreen();
                    objectives[i].setup(i);
                }
                GameEntity.objectives = objectives;

                objectiveMarkers = new SpriteManager();
                // Allocated to rectCount so that marker i matches objective i.
                objectiveMarkers.allocate(level.rectCount);
                for (int i = 0; i < objectives.length; i++) {
                    objectiveMarkers.addSprite(13319, 13315, 1, 0, 0);
                }
                objectiveMarkers.setLayer(85);
                addLayer(objectiveMarkers);

                // No checkpoint yet, so the first resumeLevel call does a full reset.
                checkpoint = -1;

                cameraPos = new int[2];
                cameraTarget = new int[2];
                // Step size is derived from the possibly capped view width.
                cameraStep = viewWidth / 10;

                cameraPos[0] = level.rects[0][0];
                cameraPos[1] = level.rects[0][1];

                // Camera starts at the first rectangle and targets the first objective centred in
                // the view; stepCamera moves one step toward it at once.
                setCamera(objectives[0].getOffsetX(0) - viewWidth / 2, objectives[0].getOffsetY(0) - viewHeight / 2);
                stepCamera();
                // Entities stay frozen until the tour and the first dialog are over.
                GameEntity.frozen = true;
                // Layers are added in this order (pickups, lasers, props, guards, doors,
                // objectives, transits, hero). The hero goes last among the entities and the
                // objective markers were added earlier.
                for (int i = 0; i < pickups.length; i++) {
                    addLayer(pickups[i]);
                }
                for (int i = 0; i < lasers.length; i++) {
                    addLayer(lasers[i]);
                }
                for (int i = 0; i < props.length; i++) {
                    addLayer(props[i]);
                }
                for (int i = 0; i < guards.length; i++) {
                    addLayer(guards[i]);
                }
                for (int i = 0; i < doors.length; i++) {
                    // Each door resolves its frame before it is added as a layer.
                    doors[i].resolveFrame();
                    addLayer(doors[i]);
                }
                for (int i = 0; i < objectives.length; i++) {
                    addLayer(objectives[i]);
                }
                for (int i = 0; i < transits.length; i++) {
                    addLayer(transits[i]);
                }
                addLayer(hero);

                // Published only after every entity array is built and layered.
                GameEntity.hero = hero;
                hero.setActive(true);

                // Phase 6 runs resumeLevel on the next update, which with checkpoint -1 resets the
                // level and moves on to the intro phase.
                phase = 6;

                step = 0;

                pending1--;
                progressPanel.advance();
                break;
            case 2:
                // Fills the array sized in step 3, one per level link; each guard gets its own
                // index.
                for (int i = 0; i < guards.length; i++) {
                    guards[i] = new GameScene();
                    guards[i].enterState(i);
                }
                GameEntity.guards = guards;

                pending1--;
                progressPanel.advance();
                break;
            case 3:
                if (guards != null) {
                    for (int i = 0; i < guards.length; i++) {
                        if (guards[i] != null) {
                            guards[i].onExit();
                            guards[i] = null;
                        }
                    }
                }
                // Sized to level.links; step 2 fills it.
                guards = new GameScene[level.links.length];

                pending1--;
                progressPanel.advance();
                break;
            case 4:
                for (int i = 0; i < lasers.length; i++) {
                    lasers[i] = new ActionSprite();
                    lasers[i].applyState(i);
                }
                GameEntity.lasers = lasers;

                pending1--;
                progressPanel.advance();
                break;
            case 5:
                if (lasers != null) {
                    for (int i = 0; i < lasers.length; i++) {
                        if (lasers[i] != null) {
                            lasers[i].onExit();
                            lasers[i] = null;
                        }
                    }
                }
                // Sized to level.events; step 4 fills it.
                lasers = new ActionSprite[level.events.length];

                pending1--;
                progressPanel.advance();
                break;
            case 6:
                for (int i = 0; i < doors.length; i++) {
                    doors[i] = new PlayerUnit();
                    doors[i].setup(i);
                }
                GameEntity.doors = doors;

                pending1--;
                progressPanel.advance();
                break;
            case 7:
                if (doors != null) {
                    for (int i = 0; i < doors.length; i++) {
                        if (doors[i] != null) {
                            doors[i].onExit();
                            doors[i] = null;
                        }
                    }
                }
                // Sized to level.paths; step 6 fills it.
                doors = new PlayerUnit[level.paths.length];

                pending1--;
                progressPanel.advance();
                break;
            case 8:
                for (int i = 0; i < transits.length; i++) {
                    transits[i] = new StageScreen();
                    transits[i].loadStage(i);
                }

                pending1--;
                progressPanel.advance();
                break;
            case 9:
                if (transits != null) {
                    for (int i = 0; i < transits.length; i++) {
                        if (transits[i] != null) {
                            transits[i].onExit();
                            transits[i] = null;
                        }
                    }
                }
                // Published before it is filled; step 8 fills the same array object.
                transits = new StageScreen[level.vertexCount];
                GameEntity.transits = transits;

                pending1--;
                progressPanel.advance();
                break;
            case 10:
                for (int i = 0; i < props.length; i++) {
                    props[i] = new BattleScreen();
                    props[i].startAnimation(i);
                }

                pending1--;
                progressPanel.advance();
                break;
            case 11:
                if (props != null) {
                    for (int i = 0; i < props.length; i++) {
                        if (props[i] != null) {
                            props[i].onExit();
                            props[i] = null;
                        }
                    }
                }
                // Sized to level.hotspotCount; step 10 fills it. updateAlarm later reads props[0].
                props = new BattleScreen[level.hotspotCount];

                pending1--;
                progressPanel.advance();
                break;
            case 12:
                for (int i = 0; i < pickups.length; i++) {
                    pickups[i] = new ActionSlot();
                    pickups[i].select(i);
                }

                pending1--;
                progressPanel.advance();
                break;
            case 13:
                if (pickups != null) {
                    for (int i = 0; i < pickups.length; i++) {
                        if (pickups[i] != null) {
                            pickups[i].onExit();
                            pickups[i] = null;
                        }
                    }
                }
                // With no zones the array is still allocated empty and step 12 is skipped by
                // dropping two steps, from 13 to 11, so later loops run zero times instead of
                // hitting null.
                if (level.zoneCount != 0) {
                    pickups = new ActionSlot[level.zoneCount];
                    pending1--;
                    progressPanel.advance();
                } else {
                    pickups = new ActionSlot[0];
                    pending1 -= 2;
                    progressPanel.advance();
                }
                break;
            // Steps outside 0 to 13 only count down and advance the progress bar.
            default:
                pending1--;
                progressPanel.advance();
        }
    }

    /**
     * Builds the pause menu, its item list, the two-line subtitle and the dialog in one call, then
     * finishes the progress bar. The shared rect array is refilled from pauseMenu boxes and moved
     * up by one frame height before each use.
     */
    public void loadStage2() {
        pauseMenu = new SpriteManager();
        pauseMenu.allocate(4);
        pauseMenu.addAnimated(14340, 14337, 1, 120, 320);
        pauseMenu.setVisible(false);
        pauseMenu.setLayer(120);
        addLayer(pauseMenu);

        // Fills rect with box 1 of entry 0. The three added sprites use entry 1's y as their
        // anchor, so entries 2 and 3 land at the same height as entry 1.
        pauseMenu.appendBoxes(0, rect, 1);
        pauseMenu.addSprite(14340, 14337, 4, 120, rect[1] + rect[3] / 2 - pauseMenu.getFrameHeight(0));
        pauseMenu.addSprite(14340, 14337, 4, 120, pauseMenu.getOffsetY(1));
        pauseMenu.addSprite(14340, 14337, 4, 120, pauseMenu.getOffsetY(1));
        // Shifts the box up by one frame height before it bounds the item list.
        rect[1] -= pauseMenu.getFrameHeight(0);
        menuList = new CursorListScreen();
        menuList.acquireSprite(14340, 14337);
        menuList.setCapacity(1);
        menuList.addTextFull(texts.get(0), 0, 0, 10, 10);
        menuList.setLayerOf(0, 0);
        menuList.setBounds(rect[0], rect[1], rect[2], rect[3]);
        // These item values are what getSelectedItem returns in handleMenuInput and also the text
        // indices used for the subtitle.
        int[] menuItemIds = {9, 26, 16};
        menuList.setItemCount(menuItemIds.length);
        menuList.setItems(menuItemIds);
        menuList.layoutItems();
        menuList.setActive(true);
        menuList.setVisible(false);
        menuList.setLayer(125);
        addLayer(menuList);

        subtitle = new Board();
        subtitle.setCapacity(2);
        pauseMenu.appendBoxes(0, rect, 2);
        rect[1] -= pauseMenu.getFrameHeight(0);
        subtitle.addTextFull(texts.get(0), rect[0], rect[1], rect[2], rect[3]);
        subtitle.setLayerOf(0, 0);
        pauseMenu.appendBoxes(0, rect, 3);
        rect[1] -= pauseMenu.getFrameHeight(0);
        subtitle.addTextFull(texts.get(7), rect[0], rect[1], rect[2], rect[3]);
        subtitle.setLayerOf(1, 0);
        subtitle.setLayer(126);
        subtitle.setActive(false);
        subtitle.setVisible(false);
        addLayer(subtitle);

        // Entry 0 starts on frame 3, the same state that handleMenuInput treats as closed.
        pauseMenu.setFrame(0, 3);
        menuOpen = false;

        dialog = new ShadowPanel();
        // Initial text only; updateLevelIntro replaces it according to the level.
        dialog.setText(texts.get(38));
        dialog.setScrollable(true);
        addLayer(dialog);

        progressPanel.finishProgress();
    }

    /**
     * Acts only during play (phase 1) and only if the menu is not already shown. It pauses media,
     * freezes entities and switches to phase 2, with the list hidden until the menu reports it is
     * open.
     */
    public void pause() {
        if (phase == 1) {
            if (pauseMenu.isVisible()) {
                return;
            }

            media.pause();
            spriteManager.setFrame(1, 4);
            GameEntity.frozen = true;
            paused = true;
            pauseMenu.setVisible(true);
            pauseMenu.setFrame(0, 0);
            menuList.setVisible(false);
            phase = 2;
        }
    }

    /**
     * Two modes. With menuOpen it runs the confirm sub-screen: actions 15 and 16 only move the
     * highlight, while 18, 12 and 13 decide. Otherwise it waits for the menu animation, then moves
     * and selects in the item list.
     */
    public void handleMenuInput() {
        if (menuOpen) {
            boolean action = false;
            // Highlight moves return at once, so they never act on menuChoice in the same frame.
            if (input.isActionPressed(15)) {
                pauseMenu.setFrame(2, 4);
                pauseMenu.setFrame(3, 7);
                return;
            }
            if (input.isActionPressed(16)) {
                pauseMenu.setFrame(2, 6);
                pauseMenu.setFrame(3, 4);
                return;
            }
            // Confirm: when entry 2 shows frame 4 (the state that action 15 sets), the choice
            // turns into -1 and leads back to the list.
            if (input.isActionPressed(18)) {
                if (pauseMenu.getState(2) == 4) {
                    menuChoice = -1;
                }
                action = true;
            } else if (input.isActionPressed(12)) {
                pauseMenu.setFrame(2, 4);
                pauseMenu.setFrame(3, 7);
                menuChoice = -1;
                action = true;
            } else if (input.isActionPressed(13)) {
                pauseMenu.setFrame(2, 6);
                pauseMenu.setFrame(3, 4);
                action = true;
            }
            if (!action) {
                return;
            }

            // Choice 0 resumes media and goes to phase 6 with checkpoint -1, so resumeLevel does a
            // full reset. Choice 1 leaves the level through a scene state that depends on whether
            // the level number is -1.
            switch (menuChoice) {
                case 0:
                    paused = false;
                    media.resume();
                    phase = 6;
                    checkpoint = -1;
                    break;
                case 1:
                    if (SaveData.level == -1) {
                        scene.setState((short) 1);
                    } else {
                        scene.setState((short) 10);
                    }
                    media.switchTrack(11);
                    media.resume();
                    break;
                // Back to the list: restore the menu frames and hide the subtitle.
                default:
                    menuOpen = false;
                    menuList.setActive(true);
                    menuList.setVisible(true);
                    pauseMenu.setFrame(1, 4);
                    pauseMenu.setFrame(3, 4);
                    pauseMenu.setFrame(2, 4);
                    subtitle.setVisible(false);
                    break;
            }
            return;
        }

        // While the list is hidden, entry 0's state gates things: state 1 shows the list, and
        // state 3 hides the menu and returns to play.
        if (!menuList.isVisible()) {
            switch (pauseMenu.getState(0)) {
                case 1:
                    menuList.setVisible(true);
                    menuList.setActive(true);
                    break;
                case 3:
                    pauseMenu.setVisible(false);
                    spriteManager.setFrame(1, 2);
                    spriteManager.setOffset(1, 240, 320);
                    phase = 1;
                    break;
            }
        } else if (input.isActionPressed(14)) {
            // Actions 14 and 17 move the list selection up and down.
            menuList.selectPrev();
        } else if (input.isActionPressed(17)) {
            menuList.selectNext();
        } else if (input.isActionPressed(18)) {
            switch (menuList.getSelectedItem()) {
                // Item 9 unfreezes and resumes at once and sets entry 0 to frame 2. Phase 1 is
                // only restored once the hidden-list branch above sees state 3.
                case 9:
                    menuList.setActive(false);
                    menuList.setVisible(false);
                    GameEntity.frozen = false;
                    paused = false;
                    media.resume();
                    pauseMenu.setFrame(0, 2);
                    break;
                // Items 16 and 26 open the confirm sub-screen with the item's own text and preset
                // choice 1 or 0.
                case 16:
                    menuOpen = true;
                    menuList.setActive(false);
                    menuList.setVisible(false);
                    pauseMenu.setFrame(1, 5);
                    pauseMenu.setFrame(3, 7);
                    menuChoice = 1;
                    subtitle.setVisible(true);
                    subtitle.setTextAt(0, texts.get(16));
                    break;
                case 26:
                    menuOpen = true;
                    menuList.setActive(false);
                    menuList.setVisible(false);
                    pauseMenu.setFrame(1, 5);
                    pauseMenu.setFrame(3, 7);
                    menuChoice = 0;
                    subtitle.setVisible(true);
                    subtitle.setTextAt(0, texts.get(26));
                    break;
            }
        }
    }

    /**
     * Nothing runs until the base class reports loading is done. After that, one handler runs per
     * frame, chosen by phase; phases with no case, such as 3, do nothing.
     */
    public void update() {
        super.update();
        // Returning here keeps the handlers from touching entities that loadStage1 has not built
        // yet.
        if (loading) {
            return;
        }
        device.updateType();

        switch (phase) {
            case 0: // OBJECTIVE TOUR
                updateObjectiveTour();
                break;
            case 1: // IN THE LEVEL
                updateLevelPlay();
                alignCameraToHero();
                stepCamera();
                syncSprites();
                break;
            case 2: // CLICK START -> MENU (CONTINUE/EXIT)
                handleMenuInput();
                break;
            case 4: // LOSE -> MENU
                updateMenuChoice();
                break;
            case 5: // WIN
                updateWinSequence();
                break;
            case 6:
                resumeLevel();
                break;
            case 7: // START LEVEL
                updateLevelIntro();
                break;
            case 8:
                updateFirstObjective();
                break;
            case 9: // NEXT LEVEL
                updateLevelAdvance();
                break;
            case 13: // ALARM
                updateAlarm();
                break;
        }
    }

    /**
     * Leads the hero's facing. With flag 0 the hero sits a quarter of the view from the left,
     * otherwise three quarters. Example: hero x 300 in a 240 view gives a target of 240 or 120.
     */
    private void alignCameraToHero() {
        int targetX;
        if (hero.getFlags(0) == 0) {
            targetX = hero.getOffsetX(0) - viewWidth / 4;
        } else {
            targetX = hero.getOffsetX(0) - (viewWidth * 3) / 4;
        }
        // Centres the hero's frame vertically; for a 320 view and a 40-pixel frame the target is
        // heroY - 180.
        setCamera(targetX, hero.getOffsetY(0) - ((viewHeight + hero.getFrameHeight(0)) / 2));
    }

    /**
     * Sets only the destination, clamped so the view stays inside the map. Example: x -30 becomes
     * 0, and x 500 on a 600-wide map with a 240 view becomes 360.
     */
    private void setCamera(int x, int y) {
        cameraTarget[0] = x;
        cameraTarget[1] = y;

        // X AXIS CONTRAINS
        if (cameraTarget[0] < 0) {
            cameraTarget[0] = 0;
        } else if (cameraTarget[0] + viewWidth > mapWidth) {
            cameraTarget[0] = mapWidth - viewWidth;
        }

        // Y AXIS CONTRAINS
        if (cameraTarget[1] < 0) {
            cameraTarget[1] = 0;
        } else if (cameraTarget[1] + viewHeight > mapHeight) {
            cameraTarget[1] = mapHeight - viewHeight;
        }
    }

    /**
     * Moves each axis one cameraStep toward the target and snaps when the step would overshoot.
     * Example with step 24 from 0 to 50: 24, 48, 50. Returns true once both axes match, which the
     * tour, alarm and dialog phases wait for.
     */
    private boolean stepCamera() {
        // ACTUAL X CONTRAINS
        if (cameraPos[0] < cameraTarget[0]) {
            if (cameraPos[0] + cameraStep > cameraTarget[0]) {
                cameraPos[0] = cameraTarget[0];
            } else {
                cameraPos[0] += cameraStep;
            }
        } else if (cameraPos[0] > cameraTarget[0]) {
            if (cameraPos[0] - cameraStep < cameraTarget[0]) {
                cameraPos[0] = cameraTarget[0];
            } else {
                cameraPos[0] -= cameraStep;
            }
        }

        // ACTUAL Y CONTRAINS
        if (cameraPos[1] < cameraTarget[1]) {
            if (cameraPos[1] + cameraStep > cameraTarget[1]) {
                cameraPos[1] = cameraTarget[1];
            } else {
                cameraPos[1] += cameraStep;
            }
        } else if (cameraPos[1] > cameraTarget[1]) {
            if (cameraPos[1] - cameraStep < cameraTarget[1]) {
                cameraPos[1] = cameraTarget[1];
            } else {
                cameraPos[1] -= cameraStep;
            }
        }
        
        // Also true on a frame where no movement was needed, so callers can advance as soon as the
        // target is set to the current position.
        if (cameraTarget[0] == cameraPos[0] && cameraTarget[1] == cameraPos[1]) {
            return true;
        }
        return false;
    }

    /**
     * Publishes the camera position to the tile renderer, the entity view, the hero and every
     * entity array, then re-places the objective markers. Every array except pickups must already
     * be filled.
     */
    private void syncSprites() {
        renderer.setOffset(cameraPos[0], cameraPos[1]);
        // Moved back one view on each axis, matching the three-view size set at load.
        GameEntity.setViewPosition(cameraPos[0] - viewWidth, cameraPos[1] - viewHeight);
        hero.setScroll(cameraPos[0], cameraPos[1]);
        objectiveMarkers.setScroll(cameraPos[0], cameraPos[1]);
        
        for (int i = 0; i < doors.length; i++) {
            doors[i].setScroll(cameraPos[0], cameraPos[1]);
        }
        for (int i = 0; i < lasers.length; i++) {
            lasers[i].setScroll(cameraPos[0], cameraPos[1]);
        }
        for (int i = 0; i < props.length; i++) {
            props[i].setScroll(cameraPos[0], cameraPos[1]);
        }
        for (int i = 0; i < transits.length; i++) {
            transits[i].setScroll(cameraPos[0], cameraPos[1]);
        }
        for (int i = 0; i < guards.length; i++) {
            guards[i].setScroll(cameraPos[0], cameraPos[1]);
        }
        for (int i = 0; i < objectives.length; i++) {
            objectives[i].setScroll(cameraPos[0], cameraPos[1]);
        }
        // Pickups may be an empty array; the null check additionally covers the time before step
        // 13 runs.
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                pickups[i].setScroll(cameraPos[0], cameraPos[1]);
            }
        }
        updateObjectiveMarkers();
    }

    /**
     * For objectives in state 2 on slot 1, the marker is clamped into the view rectangle and also
     * copied to the objective's slot 1; the rest switch the marker to frame 1.
     */
    public void updateObjectiveMarkers() {
        for (int i = 0; i < objectives.length; i++) {
            if (objectives[i].getState(1) == 2) {
                // Example: camera x 100, view 240, rectangle x 500 clamps to 340, and rectangle x
                // 50 clamps to 100.
                int cx = (level.rects[i][0] < cameraPos[0]) ? cameraPos[0] : (level.rects[i][0] > cameraPos[0] + viewWidth) ? cameraPos[0] + viewWidth : level.rects[i][0];
                int cy = (level.rects[i][1] < cameraPos[1]) ? cameraPos[1] : (level.rects[i][1] > cameraPos[1] + viewHeight) ? cameraPos[1] + viewHeight : level.rects[i][1];

                objectiveMarkers.setFrame(i, 0);
                objectiveMarkers.setOffset(i, cx, cy);
                objectives[i].setOffset(1, cx, cy);
            } else {
                objectiveMarkers.setFrame(i, 1);
            }
        }
    }
    
    /**
     * Fills rect with box 0 of status entry 2 and scales its width by the hero timer out of 5000,
     * then clips entry 2 to it.
     */
    public void updateStatusBar() {
        spriteManager.appendBoxes(2, rect, 0);
        int disguiseTime = hero.getTimer();
        // An empty timer shows frame 0 and a 1-pixel-wide bar.
        if (disguiseTime == 0) {
            spriteManager.setFrame(3, 0);
            rect[2] = 1;
        } else {
            // The outfit frame is picked only at the full value, by matching the hero's current
            // sheet against this list; if nothing matches, the frame stays as it was.
            if (disguiseTime == 5000) {
                int[] outfitSheets = {13318, 12297, 12296, 12302, 12301, 12303, 12300, 12298};
                int ref = ResourcePool.slotKeys[2][hero.getSheetSlot(0)];
                
                for (int i = 0; i < outfitSheets.length; i++) {
                    if (ref == outfitSheets[i]) {
                        spriteManager.setFrame(3, i);
                    }
                }
            }
            // Multiply before dividing to keep precision: a width of 100 and a timer of 2500 give
            // 50.
            rect[2] = rect[2] * disguiseTime / 5000;
        }
        spriteManager.setClipRect(2, rect);
    }
    
    /**
     * Step 0 is normal play and step 1 sets up the fail screen once.
     */
    public void updateLevelPlay() {
        switch (step) {
            case 0:
                // When the hero reports waiting, this frame does nothing else; the next frame
                // shows the fail menu.
                if (hero.isWaiting()) {
                    step = 1;
                    return;
                }
                updateStatusBar();
                
                // Level 9 clears only once objective 0's slot 0 is in state 2, and level 10 goes
                // through the alarm pan before the objective dialog.
                if (objectiveCursor == GameEntity.objectivesDone) { //level clear
                    switch (SaveData.level) {
                        case 9:
                            if (objectives[0].getState(0) == 2) {
                                phase = 9;
                                step = 0;
                            }
                            break;
                        case 10:
                            phase = 13; //alarm
                            step = 0;
                            break;
                        default:
                            phase = 9;
                            step = 0;
                    }
                } else {
                    // Action 13 pauses instead of ticking the hero timer that frame.
                    if (input.isActionPressed(13)) {
                        pause();
                    } else {
                        hero.tickTimer();
                        hero.setCanInteract(true);
                    }
                }
                // Runs every step-0 frame, including frames where the level was just cleared.
                findTouchedCheckpoint();
                break;

            case 1:
                // The status overlay is hidden while the fail menu shows; phase 4 then waits for
                // its animation and confirmation.
                spriteManager.setVisible(false);
                failMenu.setVisible(true);
                failMenu.placeAnimated(0, 18438, 18434, 0, 120, 160);
                failMenu.placeSprite(1, 18436, 18432, 2, 120, 160);
                failMenu.setCount(2);
                phase = 4;
                step = 0;
                break;
        }
    }

    /**
     * Every objective's base update runs each frame. Step 0 visits objectives in order; once the
     * last one is done, step 1 hands over to phase 8.
     */
    public void updateObjectiveTour() {
        for (int i = 0; i < objectives.length; i++) {
            objectives[i].updateBase();
        }

        switch (step) {
            case 0:
                // even steps pan the camera to an objective, odd steps wait for that objective
                int objective = tourStep / 2;
                // Once the camera arrives, the objective's slot 1 gets frame 0 and the counter
                // moves to its odd, waiting step.
                if (tourStep % 2 == 0) {
                    if (stepCamera()) {
                        objectives[objective].setFrame(1, 0);
                        tourStep++;
                    }
                    syncSprites();
                } else {
                    // When slot 1 reaches state 1, the objective gets frame 2. The camera then
                    // targets the next objective, or the tour ends after the last one, i.e.
                    // objective + 1 == rectCount.
                    if (objectives[objective].getState(1) == 1) {
                        objectives[objective].setFrame(1, 2);
                        if (level.rectCount > objective + 1) {
                            objectives[objective + 1].setFrame(1, 0);
                            setCamera(objectives[objective + 1].getOffsetX(0) - viewWidth / 2, objectives[objective + 1].getOffsetY(0) - viewHeight / 2);
                            tourStep++;
                        } else {
                            step = 1;
                        }
                    }
                }
                break;
            case 1:
                phase = 8;
                step = 0;
        }
    }
    
    /**
     * Pans to the first prop, a quarter unit above centre. It waits for the camera to arrive, then
     * goes to the objective dialog in phase 9.
     */
    private void updateAlarm() {
        switch (step) {
            case 0:
                setCamera(props[0].getOffsetX(0) - viewWidth / 2, props[0].getOffsetY(0) - viewHeight / 2 - GameEntity.unitSize / 4);
                step++;
                break;
            case 1:
                if (stepCamera()) {
                    step++;
                }
                syncSprites();
                break;
            case 2:
                phase = 9;
                step = 0;
                break;
        }
    }
    
    /**
     * Waits until slot 0 of the fail menu reports state 1, then shows frame 1 on slot 1 and waits
     * for action 18.
     */
    public void updateMenuChoice() {
        if (failMenu.getState(0) == 1) {
            failMenu.setFrame(1, 1);
            boolean action = false;
            if (input.isActionPressed(18)) {
                action = true;
            }

            if (action) {
                // Phase 6 restarts from the saved checkpoint, or resets fully if none was touched.
                phase = 6;
            }
        }
    }

    /**
     * Only the first strip the hero overlaps counts. State is saved on entering a strip different
     * from the one touched in the previous frame, and lasers, props, guards and transits are not
     * saved.
     */
    public void findTouchedCheckpoint() {
        if (level.strips == null) {
            return;
        }
        boolean detect = false;
        for (int i = 0; i < level.strips.length; i++) {
            if (!detect) {
                // A hitTestIndex result of 0 is treated as overlap.
                if (hero.hitTestIndex(0, level.strips[i]) == 0) {
                    // Example: standing on strip 2 for many frames saves once; stepping off resets
                    // touchedCheckpoint to -1, so returning to strip 2 saves again.
                    if (touchedCheckpoint != i) {
                        checkpoint = i;
                        hero.saveState();
                        for (int j = 0; j < doors.length; j++) {
                            doors[j].saveState();
                        }
                        for (int j = 0; j < pickups.length; j++) {
                            pickups[j].saveState();
                        }
                        for (int j = 0; j < objectives.length; j++) {
                            objectives[j].saveState();
                        }
                    }
                    detect = true;
                    touchedCheckpoint = i;
                }
            }
        }
        // No overlap this frame, so the next touch of any strip counts as new.
        if (!detect) {
            touchedCheckpoint = -1;
        }
    }
    
    /**
     * Step 0 snaps the camera straight to the hero start with no panning. Step 1 opens the level's
     * intro text, and step 2 pages through it on action 18.
     */
    private void updateLevelIntro() {
        switch (step) {
            case 0:
                // heroStart holds three values, with 1 and 2 used as x and y here; clamped the
                // same way as setCamera.
                cameraPos[0] = level.heroStart[1] - viewWidth / 4;
                cameraPos[1] = level.heroStart[2] - ((viewHeight + hero.getFrameHeight(0)) / 2);
                
                // ACTUAL X CONTRAINS
                if (cameraPos[0] < 0) {
                    cameraPos[0] = 0;
                } else if (cameraPos[0] + viewWidth > mapWidth) {
                    cameraPos[0] = mapWidth - viewWidth;
                }
                
                // ACTUAL Y CONTRAINS
                if (cameraPos[1] < 0) {
                    cameraPos[1] = 0;
                } else if (cameraPos[1] + viewHeight > mapHeight) {
                    cameraPos[1] = mapHeight - viewHeight;
                }
                
                syncSprites();
                step++;
                break;
            case 1:
                dialog.setVisible(true);
                dialog.setActive(true);
                // Level -1 uses text 84; levels 0 to 10 index the 11-entry table.
                if (SaveData.level == -1) {
                    dialog.setText(texts.get(84));
                } else {
                    int[] messages = {38, 42, 48, 53, 56, 60, 64, 67, 71, 78, 81};
                    dialog.setText(texts.get(messages[SaveData.level]));
                }
                step++;
                break;
            case 2:
                boolean action = false;
                if (input.isActionPressed(18)) {
                    action = true;
                }

                if (action) {
                    // pageDown returns false when there is no more text, and only then does the
                    // dialog close and the phase change.
                    if (!dialog.pageDown()) {
                        dialog.setVisible(false);
                        dialog.setActive(false);
                        
                        // Level 10 skips the objective tour and goes straight to the
                        // first-objective dialog.
                        if (SaveData.level == 10) {
                            phase = 8;
                            step = 0;
                            break;
                        }
                        
                        phase = 0;
                        step = 0;
                    }
                }
                break;
        }
    }

    /**
     * Pans to the hero, then shows the level's second text. Closing it unfreezes the entities,
     * shows the status overlay and starts play.
     */
    private void updateFirstObjective() {
        switch (step) {
            case 0:
                alignCameraToHero();
                // The target is recomputed each frame, so the pan follows the hero until the
                // camera matches.
                if (stepCamera()) {
                    dialog.setVisible(true);
                    dialog.setActive(true);
                    if (SaveData.level == -1) {
                        dialog.setText(texts.get(85));
                    } else {
                        int[] messages = {39, 43, 49, 54, 57, 61, 65, 68, 72, 79, 82};
                        dialog.setText(texts.get(messages[SaveData.level]));
                    }
                    step++;
                }
                syncSprites();
                break;

            case 1:
                boolean action = false;
                if (input.isActionPressed(18)) {
                    action = true;
                }
                if (action) {
                    if (!dialog.pageDown()) {
                        dialog.setVisible(false);
                        dialog.setActive(false);
                        spriteManager.setVisible(true);
                        GameEntity.frozen = false;
                        phase = 1;
                        step = 0;
                    }
                }
                break;
        }
    }

    /**
     * Shows the text for the current objective, which is the level's base index plus
     * objectiveCursor, e.g. 39 + 2 = 41 for level 0. Closing it either ends the level or returns
     * to play with the cursor advanced.
     */
    public void updateLevelAdvance() {
        switch (step) {
            case 0:
                GameEntity.frozen = true;
                dialog.setVisible(true);
                dialog.setActive(true);
                if (SaveData.level == -1) {
                    dialog.setText(texts.get(85 + objectiveCursor));
                } else {
                    int[] messages = {39, 43, 49, 54, 57, 61, 65, 68, 72, 79, 82};
                    dialog.setText(texts.get(messages[SaveData.level] + objectiveCursor));
                }
                step++;
                break;

            case 1:
                boolean action = false;
                if (input.isActionPressed(18)) {
                    action = true;
                }
                if (action) {
                    if (!dialog.pageDown()) {
                        // End of the level once the cursor equals the objective count.
                        if (objectiveCursor == objectives.length) {
                            switch (SaveData.level) {
                                // Levels 2, 5 and 8 skip the win animation. They advance the
                                // level, record it if it beats the saved one, and switch to scene
                                // state 14.
                                case 2:
                                case 5:
                                case 8:
                                    SaveData.level++;
                                    // Progress is written only when it grows: with savedLevel 3,
                                    // moving from level 3 to 4 saves 4, while replaying level 1
                                    // saves nothing.
                                    if (SaveData.level > SaveData.savedLevel) {
                                        SaveData.savedLevel = SaveData.level;
                                        game.saveRecord(1);
                                    }
                                    scene.setState((short) 14);
                                    media.switchTrack(11);
                                    media.resume();
                                    return;
                                default: {
                                    phase = 5;
                                    step = 0;
                                    dialog.setVisible(false);
                                    dialog.setActive(false);
                                    GameEntity.frozen = false;
                                    return;
                                }
                            }
                        }
                        // Not the end, so play resumes at the next objective.
                        phase = 1;
                        spriteManager.setVisible(true);
                        step = 0;
                        objectiveCursor++;
                        dialog.setVisible(false);
                        dialog.setActive(false);
                        GameEntity.frozen = false;
                    }
                }
                break;
        }
    }

    /**
     * Case 0 has no break, so the hero phase is set and the state-27 check runs in the same frame.
     * The win menu then waits for its slot 0 to reach state 1.
     */
    private void updateWinSequence() {
        switch (step) {
            case 0:
                hero.setPhase(12);
                step++;
            case 1:
                if (hero.getState(0) == 27) {
                    GameEntity.frozen = true;
                    winMenu.placeAnimated(0, 18439, 18435, 0, 120, 160);
                    winMenu.placeSprite(1, 18436, 18432, 0, 120, 160);
                    winMenu.setCount(2);
                    winMenu.setVisible(true);
                    step++;
                }
                break;

            case 2:
                boolean action = false;
                if (winMenu.getState(0) == 1) {
                    action = true;
                }

                if (action) {
                    // Level 10 leaves through scene state 1 and does not change the level or
                    // progress.
                    if (SaveData.level == 10) {
                        scene.setState((short) 1);
                        media.switchTrack(11);
                        media.resume();
                        break;
                    }
                    // The level advances and progress is recorded only when it grows; scene state
                    // 13 follows.
                    SaveData.level++;
                    if (SaveData.level > SaveData.savedLevel) {
                        SaveData.savedLevel = SaveData.level;
                        game.saveRecord(1);
                    }
                    scene.setState((short) 13);
                }
                break;
        }
    }

    /**
     * Phase 6 handler. With checkpoint -1 it rebuilds the level's starting state and runs the
     * intro (phase 7); otherwise it restores from the checkpoint strip and resumes play (phase 1).
     * Both paths then reset transits and guards and clear the win, fail and pause overlays.
     */
    public void resumeLevel() {
        if (checkpoint == -1) {
            tourStep = 0;

            setCamera(objectives[0].getOffsetX(0) - viewWidth / 2, objectives[0].getOffsetY(0) - viewHeight / 2);

            spriteManager.setVisible(false);
            // Camera jumps to the first rectangle while the target points at the first objective,
            // so the tour pans from there.
            cameraPos[0] = level.rects[0][0];
            cameraPos[1] = level.rects[0][1];
            GameEntity.frozen = true;

            hero.setPendingIcon(-1);
            // The hero's state is reset and then saved, so a later checkpoint-less restart starts
            // from this clean state.
            hero.resetState();
            hero.saveState();
            hero.beginTurn(level.heroStart[0], level.heroStart[1], level.heroStart[2]);

            for (int i = 0; i < doors.length; i++) {
                // Doors reporting unopenable keep their current frame; all others close to frame 0
                // and save that.
                if (!doors[i].isUnopenable()) {
                    doors[i].setFrame(0, 0);
                    doors[i].saveState();
                }
            }

            if (pickups != null) {
                for (int i = 0; i < pickups.length; i++) {
                    pickups[i].applyState(i);
                }
            }

            // The count is restored to the full objective total and the cursor is placed one past
            // it, before the objectives are set up again.
            GameEntity.objectivesDone = objectives.length;
            for (int i = 0; i < objectives.length; i++) {
                objectives[i].clearSavedState();
                objectives[i].setup(i);
            }

            objectiveCursor = GameEntity.objectivesDone + 1;

            phase = 7;
            step = 0;
        } else {
            spriteManager.setVisible(true);

            // Same hero-relative framing and clamps as updateLevelIntro, but anchored on the
            // checkpoint strip.
            cameraPos[0] = level.strips[checkpoint][0] - viewWidth / 4;
            cameraPos[1] = level.strips[checkpoint][1] - ((viewHeight + hero.getFrameHeight(0)) / 2);

            // ACTUAL X CONTRAINS
            if (cameraPos[0] < 0) {
                cameraPos[0] = 0;
            } else if (cameraPos[0] + viewWidth > mapWidth) {
                cameraPos[0] = mapWidth - viewWidth;
            }

            // ACTUAL Y CONTRAINS
            if (cameraPos[1] < 0) {
                cameraPos[1] = 0;
            } else if (cameraPos[1] + viewHeight > mapHeight) {
                cameraPos[1] = mapHeight - viewHeight;
            }

            syncSprites();
            GameEntity.frozen = false;
            // The hero stands at the strip's horizontal centre and bottom edge. Example: strip
            // {100, 200, 40, 16} gives (120, 216).
            hero.beginTurn(level.heroStart[0], level.strips[checkpoint][0] + level.strips[checkpoint][2] / 2, level.strips[checkpoint][1] + level.strips[checkpoint][3]);

            for (int i = 0; i < doors.length; i++) {
                // A saved state of -1 means the door was never saved, so it keeps its frame.
                if (!doors[i].isUnopenable() && doors[i].getSavedState() != -1) {
                    doors[i].setFrame(0, doors[i].getSavedState());
                }
            }
            if (pickups != null) {
                for (int i = 0; i < pickups.length; i++) {
                    pickups[i].select(i);
                }
            }

            GameEntity.objectivesDone = objectives.length;
            for (int i = 0; i < objectives.length; i++) {
                objectives[i].setup(i);
            }

            objectiveCursor = GameEntity.objectivesDone + 1;
            phase = 1;
            step = 0;
        }
        // Shared by both paths: the hero is repositioned and set to phase 0, and transits and
        // guards are reinitialised by index.
        hero.updateHeroPosition();
        hero.setPhase(0);
        for (int i = 0; i < transits.length; i++) {
            transits[i].placeItems(i);
        }

        for (int j = 0; j < guards.length; j++) {
            guards[j].resumeState(j);
        }

        // Status entry 1 goes back to frame 2 at (240, 320), the same values the pause menu's
        // close branch uses.
        spriteManager.setFrame(1, 2);
        spriteManager.setOffset(1, 240, 320);

        // The two slots are removed only when both were placed, so an unused menu is left alone.
        if (winMenu.getCount() == 2) {
            winMenu.removeSlot(0);
            winMenu.removeSlot(1);
        }
        winMenu.setVisible(false);
        if (failMenu.getCount() == 2) {
            failMenu.removeSlot(0);
            failMenu.removeSlot(1);
        }
        failMenu.setVisible(false);
        
        // The pause menu is still open after a menu choice, so it is closed here.
        if (pauseMenu.getState(0) == 1) {
            pauseMenu.setFrame(0, 2);
            pauseMenu.setFrame(1, 4);
            pauseMenu.setFrame(3, 4);
            pauseMenu.setFrame(2, 4);
            // The menu's close animation runs in a loop until slot 0 reaches state 3, so it is
            // fully closed before the hidden list and subtitle are reset.
            while (pauseMenu.getState(0) != 3) {
                pauseMenu.update();
            }
            // The shared frame rate is set before one more menu update.
            BaseView.frameRate = 20000;
            pauseMenu.update();
            pauseMenu.setVisible(false);
            menuList.setActive(false);
            menuList.setVisible(false);
            subtitle.setVisible(false);
            menuOpen = false;
        }
    }
}
