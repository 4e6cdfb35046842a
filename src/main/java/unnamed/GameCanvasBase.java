/*
 * Base for a screen that owns a growable array of views and loads its content through three
 * subclass stages, either all at once in init or one stage call per update while loading mode is
 * set. After loading, the view array is trimmed and an index order sorted by view level; each
 * later update measures frame timing and updates the views. renderAll paints the views in that
 * order and calls the subclass paint once, at the boundary between levels below 40 and from 40 up.
 * release calls onExit on every view, the sprite manager and the board.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameCanvasBase {
    public GameScreen screen;
    public BaseScreen scene;
    public boolean loading = false;
    public int stage;
    public int totalTime = 0;
    public int frameTime;
    public long lastTime = System.currentTimeMillis();
    public int gameTime = 0;
    public int delta;
    public int maxItems = 20;
    /**
     * Initialised from the default 20 before any constructor body runs, so the int constructor
     * leaves it at 20; it is the size of the next growth step.
     */
    public int growCount = this.maxItems;
    public BaseView[] views = null;
    public int[] order;
    public LevelInfo texts = null;
    public boolean visible = true;
    public int[] rect = new int[5];
    protected SpriteManager spriteManager;
    protected Board board;
    public ProgressPanel progressPanel;
    public int loadStep;
    public int pending1;
    public int pending2;
    public MediaPlaybackController media;
    public boolean paused;
    public static boolean started;

    public GameCanvasBase() {
        this.screen = App.canvas;
        this.scene = BaseScreen.getCurrent();
        this.texts = LayerCache.getInstance().texts;
        this.progressPanel = ProgressPanel.getInstance();
        this.media = MediaPlaybackController.getInstance();
        this.views = new BaseView[this.maxItems];
        this.order = new int[this.maxItems];
        this.rect = new int[5];
        started = true;
    }

    public GameCanvasBase(int maxItems) {
        this.screen = App.canvas;
        this.scene = BaseScreen.getCurrent();
        this.texts = LayerCache.getInstance().texts;
        this.progressPanel = ProgressPanel.getInstance();
        this.media = MediaPlaybackController.getInstance();
        this.maxItems = maxItems;
        this.views = new BaseView[this.maxItems];
        this.order = new int[this.maxItems];
        this.rect = new int[5];
        started = true;
    }

    /**
     * Fills the first empty slot and passes its index to setSpeed; when every slot is full the
     * arrays are grown and the scan continues into the new space.
     */
    public void addLayer(BaseView view) {
        boolean inserted = false;
        int i = 0;
        do {
            if (this.views[i] == null) {
                this.views[i] = view;
                this.views[i].setSpeed(i);
                inserted = true;
            } else {
                i++;
                if (i == this.views.length) {
                    growArray();
                }
            }
        } while (!inserted);
    }

    public void sortOrder() {
        // order is reset to identity, then any adjacent pair whose levels are out of order is
        // swapped and the scan restarts from 0 (i = -1 before the increment). Only strictly
        // greater levels swap, so equal levels keep insertion order. Every slot is dereferenced,
        // so this runs after trimArray has dropped trailing empty slots.
        for (int i = 0; i < this.views.length; i++) {
            this.order[i] = i;
        }
        for (int i = 0; i < this.views.length - 1; i++) {
            if (this.views[this.order[i]].getLevel() > this.views[this.order[i + 1]].getLevel()) {
                int tmp = this.order[i];
                this.order[i] = this.order[i + 1];
                this.order[i + 1] = tmp;
                i = -1;
            }
        }
    }

    protected abstract void paint(Graphics graphics);

    protected abstract void loadStage0();

    protected abstract void loadStage1();

    protected abstract void loadStage2();

    public void growArray() {
        // Each growth adds half the previous step but at least 5: from 20 slots the arrays grow to
        // 30, then 35, then 40.
        this.growCount = this.growCount / 2 > 5 ? this.growCount / 2 : 5;
        BaseView[] newViews = new BaseView[this.maxItems + this.growCount];
        // Copies maxItems entries, which relies on maxItems matching the array length; trimArray
        // keeps the two equal.
        System.arraycopy(this.views, 0, newViews, 0, this.maxItems);
        this.views = newViews;
        int[] newOrder = new int[this.maxItems + this.growCount];
        System.arraycopy(this.order, 0, newOrder, 0, this.maxItems);
        this.order = newOrder;
        this.maxItems += this.growCount;
    }

    public void trimArray() {
        // size is one past the last occupied slot, so empty slots before it stay; growCount
        // becomes size so the next growth adds half of it, at least 5.
        int size = 0;
        for (int i = 0; i < this.views.length; i++) {
            if (this.views[i] != null) {
                size = i + 1;
            }
        }
        BaseView[] newViews = new BaseView[size];
        System.arraycopy(this.views, 0, newViews, 0, size);
        this.views = newViews;
        int[] newOrder = new int[size];
        System.arraycopy(this.order, 0, newOrder, 0, size);
        this.order = newOrder;
        this.growCount = size;
        this.maxItems = size;
    }

    public void pause() {
    }

    protected void updateTiming() {
        // frameTime comes from the screen's current delay, while delta is the wall-clock
        // milliseconds since the previous call, passed through GameScreen.parseInt with 0 as the
        // fallback.
        this.frameTime = this.screen.getCurrentDelay();
        this.totalTime += this.frameTime;
        this.delta = GameScreen.parseInt(new Long(System.currentTimeMillis() - this.lastTime).toString(), 0);
        this.gameTime += this.delta;
        this.lastTime = System.currentTimeMillis();
    }

    protected void runStages() {
        // Each call runs one stage; a stage repeats on later updates until the subclass leaves its
        // counter (loadStep, pending1, pending2) at 0. Stage 3 falls through to 4, so trimming,
        // sorting and finishing the progress panel end loading in the same call, and the media
        // controller resumes when sound is reported disabled.
        switch (this.stage) {
            case 0:
                loadStage0();
                if (this.loadStep == 0) {
                    this.stage++;
                    return;
                }
                return;
            case 1:
                loadStage1();
                if (this.pending1 == 0) {
                    this.stage++;
                    return;
                }
                return;
            case 2:
                loadStage2();
                if (this.pending2 == 0) {
                    this.stage++;
                    return;
                }
                return;
            case 3:
                trimArray();
                sortOrder();
                this.progressPanel.finishProgress();
                this.stage = 4;
            case 4:
                this.loading = false;
                if (!this.media.isSoundEnabled()) {
                    this.media.resume();
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void updateViews() {
        BaseView.frameRate = this.frameTime;
        if (this.views != null) {
            // Only visible views are updated, but every active view also gets onEnter on each
            // frame.
            for (int i = 0; i < this.views.length; i++) {
                if (this.views[i] != null) {
                    if (this.views[i].isVisible()) {
                        this.views[i].update();
                    }
                    if (this.views[i].getActive()) {
                        this.views[i].onEnter();
                    }
                }
            }
        }
    }

    protected void step() {
        if (this.loading) {
            runStages();
        } else {
            updateTiming();
            updateViews();
        }
    }

    public void update() {
        step();
    }

    public void setLoadMode(int mode) {
        // A negative mode turns incremental loading off so init loads everything at once;
        // otherwise the stages run one per update and the progress panel gets the mode.
        if (mode < 0) {
            this.loading = false;
            this.stage = 0;
            return;
        }
        this.loading = true;
        this.stage = 0;
        this.progressPanel.setMode(mode);
    }

    public void init() {
        this.totalTime = 0;
        this.gameTime = 0;
        this.lastTime = System.currentTimeMillis();
        if (!this.loading) {
            // each stage is repeated until it reports no pending work
            this.loadStep = 0;
            do {
                loadStage0();
            } while (this.loadStep != 0);
            this.pending1 = 0;
            do {
                loadStage1();
            } while (this.pending1 != 0);
            this.pending2 = 0;
            do {
                loadStage2();
            } while (this.pending2 != 0);
            if (!this.media.isSoundEnabled()) {
                this.media.resume();
            }
            trimArray();
            sortOrder();
        }
    }

    public void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void renderAll(Graphics g) {
        clipTo(g, 0, 0, 240, 320);
        if (!this.loading) {
            boolean painted = false;
            if (this.views != null) {
                for (int i = 0; i < this.order.length; i++) {
                    if (this.views[this.order[i]] != null) {
                        // the screen itself is painted between views below level 40 and those above
                        if (!painted && i == 0 && this.views[this.order[i]].getLevel() >= 40) {
                            paint(g);
                            painted = true;
                        }
                        if (this.views[this.order[i]].isVisible()) {
                            this.views[this.order[i]].paint(g);
                        }
                        if (!painted && (i + 1 >= this.order.length || (this.views[this.order[i]].getLevel() < 40 && this.views[this.order[i + 1]].getLevel() >= 40))) {
                            paint(g);
                            painted = true;
                        }
                    }
                }
            }
            // Covers a view list with no entries, so paint still runs once per frame.
            if (!painted) {
                paint(g);
            }
        }
    }

    public void release() {
        if (this.views != null) {
            for (int i = 0; i < this.views.length; i++) {
                if (this.views[i] != null) {
                    this.views[i].onExit();
                    this.views[i] = null;
                }
            }
        }
        if (this.spriteManager != null) {
            this.spriteManager.onExit();
            this.spriteManager = null;
        }
        if (this.board != null) {
            this.board.onExit();
            this.board = null;
        }
    }
}
