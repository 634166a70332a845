/*
 * Coordinates detection, caching, persistence and drawing of interactive objects for each PDF
 * page, through one lazily created shared instance. getPageObjects returns a page's cached
 * PageObjects, or on a miss queues a PageLoadTask on a single-thread executor. That task reads the
 * page's saved object list, or runs the detector chain on a grayscale copy of the page bitmap. It
 * then records the result in pageObjects and objectsByPage, applies any saved per-object state,
 * and posts an "interactiveObjsLoadedForPage" event. Selection changes and exit requests queue
 * SaveTask or SaveAllTask on the same executor, so loads and saves run one at a time in submission
 * order.
 */
package com.obnomex.pdf.interactive.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.interactive.DetectorSettings;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectDetectorChain;
import com.obnomex.pdf.interactive.ObjectFileIo;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.cellscan.CellDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InteractiveManager implements PageListener {
    private static InteractiveManager _inst;

    public InteractiveManager() {
    }

    // Converts the bitmap to a grayscale matrix [row][column] by averaging the RGB channels.
    public static int[][] toGrayMatrix(Bitmap bmp) {
        int[][] res = new int[bmp.getHeight()][bmp.getWidth()];
        for (int i = 0; i != res.length; i++) {
            for (int j = 0; j != res[i].length; j++) {
                int rgb = bmp.getPixel(j, i);
                // The masks drop the alpha byte. For example, pixel 0xff3060c0 gives
                // (0xc0+0x60+0x30)/3 = (192+96+48)/3 = 112.
                res[i][j] = (((rgb&0xff) + ((rgb>>8)&0xff) + ((rgb>>16)&0xff))/3)&0xff;
            }
        }
        return res;
    }

    /**
     * The first call reads the directory and issue id from PdfReaderActivity.getInstance(), so
     * that activity instance must exist by then. docId and all directories stay fixed at the
     * values taken on that first call.
     */
    public static InteractiveManager getInstance() {
        if (_inst==null) {
            _inst = new InteractiveManager();
            _inst.executor = Executors.newSingleThreadExecutor();
            File directory = PdfReaderActivity.getInstance().getPdfDirectory();
            _inst.baseDir = directory;
            _inst.docId = PdfReaderActivity.getInstance().getIssueId();
            _inst.objectsDir = new File(directory, "interactiveObjects");
            _inst.stateDir = new File(App.getInstance().getDataDirectory(), "interactiveObjectsState");
            // mkdir creates only the last path element. The state directory is instead created on
            // demand by stateFile.
            if (!_inst.objectsDir.exists())
                _inst.objectsDir.mkdir();
            DetectorSettings s = DetectorSettings.defaults();
            _inst.detector = new ObjectDetectorChain(
                    new CellDetector(s)
            );
            _inst.pageObjects = new SparseArray<PageObjects>();
            _inst.objectsByPage = new HashMap<Integer, List<InteractiveObject>>();
            _inst.crosswordPainter = new CrosswordPainter();
            _inst.overlayPainter = new OverlayPainter(App.getInstance());
        }
        return _inst;
    }

    /**
     * Runs on the executor. A null bitmap means the page can only be loaded from its cached file,
     * never detected.
     */
    public class PageLoadTask implements Runnable {
        protected Bitmap bmp;
        protected int pageIndex;

        public PageLoadTask(Bitmap bmp, int pageIndex) {
            this.bmp = bmp;
            this.pageIndex = pageIndex;
        }

        /**
         * Building the PageObjects tags every object with its owner, and stateFile below depends
         * on that tag. pageObjects is keyed by the 0-based index, while objectsByPage uses the
         * 1-based page number.
         */
        private void storeObjects(List<InteractiveObject> objs, boolean writeToDisk) {
            PageObjects ob = new PageObjects(docId, pageIndex, objs);
            synchronized (pageObjects) {
                pageObjects.put(pageIndex, ob);
                objectsByPage.put(ob.pageIndex+1, ob.objects);
            }
            if (writeToDisk) {
                ObjectFileIo.writeObjects(objectsFile(pageIndex), objs);
                // The combined file is rewritten with every page currently held in objectsByPage,
                // not just this one.
                ObjectFileIo.writeObjectsByPage(new File(objectsDir, "interactiveObjects.json"), objectsByPage);
            }
            for (int i=0; i<objs.size(); ++i) {
                InteractiveObject obj = objs.get(i);
                File f = stateFile(obj);
                // State files are optional. An object without a readable one keeps the spec it was
                // loaded or detected with.
                if (f.exists() && f.canRead()) {
                    obj.validateSpec(ObjectFileIo.readJsonObject(f));
                }
            }
            bmp=null;
            // The event is posted only after the maps are updated, so a getPageObjects call made
            // in response finds the entry.
            EventPoster.post("interactiveObjsLoadedForPage", ob);
        }

        @Override
        public void run() {
            try {
                File f = objectsFile(pageIndex);
                // A cached file takes priority over detection. If it exists but readObjects
                // returns null, the file is deleted and the page falls through to detection.
                if (f.exists()) {
                    List<InteractiveObject> objs = ObjectFileIo.readObjects(f, detector);
                    if (objs!=null) {
                        storeObjects(objs, false);
                        return;
                    }
                    f.delete();
                }
                // With no bitmap and no usable file, nothing is stored. The next getPageObjects
                // call for this page therefore queues another load.
                if (bmp==null)
                    return;
                int[][] image = toGrayMatrix(bmp);
                // Drops the task's own reference to the bitmap once the matrix exists, before the
                // detector runs.
                bmp = null;
                List<InteractiveObject> objs = detector.detect(image);
                storeObjects(objs, true);
            } catch (Throwable th) {
                Log.e("Interactive", "InteractiveObjectsLoadTask.run()", th);
            }
        }
    }

    /**
     * Writes the current spec of each given object to its state file. The objects must already be
     * tagged with their PageObjects.
     */
    public class SaveTask implements Runnable {
        protected InteractiveObject[] objects;

        public SaveTask(InteractiveObject... objs) {
            this.objects = objs;
        }

        @Override
        public void run() {
            try {
                for (int i=0; i<objects.length; ++i) {
                    InteractiveObject obj= objects[i];
                    ObjectFileIo.writeSpecJson(stateFile(obj), obj);
                }
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public class SaveAllTask implements Runnable {
        protected PageObjects pageObjects;
        protected boolean exitAfter = false;
        public SaveAllTask(PageObjects pageObjects, boolean exitAfter) {
            this.pageObjects = pageObjects;
            this.exitAfter = exitAfter;
        }

        @Override
        public void run() {
            try {
                for (int i=0; i<pageObjects.objects.size(); ++i) {
                    InteractiveObject obj= pageObjects.objects.get(i);
                    ObjectFileIo.writeSpecJson(stateFile(obj), obj);
                }
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
            // The exit happens even when a write threw, because the catch only prints the stack
            // trace.
            if (exitAfter)
                System.exit(0);
        }
    }

    /**
     * An inner class, so it reads the manager's painters and crosswordVisible flag. Its
     * constructor sets itself as the tag of each object it holds.
     */
    public class PageObjects {
        public final int docId;
        public final int pageIndex;
        public final List<InteractiveObject> objects;

        protected PageObjects(int docId, int pageIndex, List<InteractiveObject> objects) {
            this.docId = docId;
            this.pageIndex = pageIndex;
            this.objects = objects;
            for (InteractiveObject obj: objects)
                obj.setTag(this);
        }

        public void draw(Canvas canvas, PdfView view, boolean left, boolean right, boolean rtl) {
            // The diagnostic crossword view is drawn first, so the overlay painter draws over it.
            if (crosswordVisible)
                crosswordPainter.drawAll(canvas, objects);
            overlayPainter.drawAll(canvas, objects);
        }

        /**
         * Returns an empty list when no crossword contains the point. swapSides is passed straight
         * to each object's hit test.
         */
        public List<InteractiveObject> findCrosswordsAt(float x, float y, boolean swapSides) {
            List<InteractiveObject> ret = new ArrayList<InteractiveObject>();
            for (InteractiveObject obj: objects) {
                if (obj.containsPointWithOffset(x, y, swapSides) && obj.getType()== InteractiveObject.ObjectType.CROSSWORD)
                    ret.add(obj);
            }
            return  ret;
        }

        public void setSize(int width, int height) {
            // Each object rescales itself to the new page size. Presumably cell pixel positions
            // used by the painters are refreshed this way.
            for (InteractiveObject obj: objects)
                obj.updateScale(width, height);
        }
    }

    protected File baseDir;
    protected File objectsDir;
    protected File stateDir;
    protected int docId;
    protected SparseArray<PageObjects> pageObjects;
    protected HashMap<Integer, List<InteractiveObject>> objectsByPage;
    protected ObjectDetectorChain detector;
    protected CrosswordPainter crosswordPainter;
    protected OverlayPainter overlayPainter;
    protected ExecutorService executor = null;

    /**
     * Remembered so setSelection can tell when the selection leaves a crossword and save that
     * crossword.
     */
    protected Crossword.Cell selectedCell;
    protected Crossword.Direction selectedDirection;

    protected boolean crosswordVisible = false;
    /**
     * Types with no entry count as disabled in isTypeEnabled.
     */
    protected HashMap<InteractiveObject.ObjectType, Boolean> typeEnabled = new HashMap<InteractiveObject.ObjectType, Boolean>();

    @Override
    public void onPageUpdated(TileManager.Tile tile, boolean isADefaultSizeTile) {
    }

    /**
     * The object's tag must be its owning PageObjects, because docId and the 1-based page number
     * in the file name come from that owner.
     */
    private File stateFile(InteractiveObject obj) {
        PageObjects owner = (PageObjects)obj.getTag();
        StringBuilder sb = new StringBuilder(obj.getId()).append('-').append(owner.docId).append('-').append(owner.pageIndex+1).append(".json");
        if (!stateDir.exists() || !stateDir.isDirectory())
            stateDir.mkdirs();
        return new File(stateDir, sb.toString());
    }

    protected File objectsFile(int pageIndex) {
        // Names the per-page cache file by 1-based page number, so page index 0 maps to "1.json"
        // in objectsDir.
        return new File(objectsDir, Integer.toString(pageIndex+1)+".json");
    }

    /**
     * Returns null on a miss and queues a disk-only load. The caller gets the result through the
     * posted event and must call again. Each missing call queues its own task.
     */
    public PageObjects getPageObjects(int pageIndex) {
        PageObjects ret = pageObjects.get(pageIndex);
        if (ret==null) {
            PageLoadTask task = new PageLoadTask(null, pageIndex);
            executor.execute(task);
        }
        return ret;
    }

    public boolean isTypeEnabled(InteractiveObject.ObjectType type) {
        return typeEnabled.containsKey(type) ? typeEnabled.get(type) : false;
    }

    public void setSelection(Crossword.Cell selectedCell, Crossword.Direction selectedDirection) {
        // Saves the previous crossword only when the selection is cleared or moves to a cell of a
        // different owner. Moving within the same crossword saves nothing.
        if (this.selectedCell != null && (selectedCell==null || this.selectedCell.getOwner()!=selectedCell.getOwner()))
            saveObject(this.selectedCell.getOwner());
        this.selectedCell = selectedCell;
        this.selectedDirection = selectedDirection;
        overlayPainter.setSelection(selectedCell, selectedDirection);
    }

    protected void saveObject(InteractiveObject object) {
        SaveTask task = new SaveTask(object);
        executor.execute(task);
    }

    public boolean saveAllAndExit() {
        // With no selection, nothing is queued and the process is not exited here.
        if (this.selectedCell==null)
            return false;
        // Only the page holding the selected crossword is saved. The process then exits from the
        // executor thread after the earlier queued tasks have run.
        PageObjects owner = (PageObjects)this.selectedCell.getOwner().getTag();
        SaveAllTask task = new SaveAllTask(owner, true);
        executor.execute(task);
        return true;
    }
}
