package com.obnomex.pdf.cellscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.interactive.DetectorSettings;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectDetector;
import com.obnomex.pdf.interactive.ObjectDetectorChain;
import com.obnomex.pdf.interactive.ObjectFileIo;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The crossword overlay finds the grid of a crossword on a page image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CellDetectorTest {

    static final int PAGE = 400, LEFT = 100, TOP = 100, CELL = 12, PITCH = CELL + 1, COLS = 15, ROWS = 15;

    /** A white page with a grid of 12 px white cells and 1 px black lines; cell (row 3, column 4) is black. */
    static Bitmap drawPage(boolean withGrid) {
        Bitmap page = Bitmap.createBitmap(PAGE, PAGE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        if (withGrid) {
            Paint black = new Paint();
            black.setColor(Color.BLACK);
            canvas.drawRect(LEFT, TOP, LEFT + COLS * PITCH + 1, TOP + ROWS * PITCH + 1, black);
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS; c++)
                    if (r != 3 || c != 4)
                        canvas.drawRect(cellLeft(c), cellTop(r), cellLeft(c) + CELL, cellTop(r) + CELL, white);
        }
        return page;
    }

    static int cellLeft(int column) {
        return LEFT + 1 + column * PITCH;
    }

    static int cellTop(int row) {
        return TOP + 1 + row * PITCH;
    }

    /** The grey matrix [row][column] the detectors read. */
    static int[][] grey(Bitmap bmp) {
        int[][] res = new int[bmp.getHeight()][bmp.getWidth()];
        for (int y = 0; y < res.length; y++)
            for (int x = 0; x < res[y].length; x++) {
                int rgb = bmp.getPixel(x, y);
                res[y][x] = ((rgb & 0xff) + ((rgb >> 8) & 0xff) + ((rgb >> 16) & 0xff)) / 3;
            }
        return res;
    }

    @Test
    public void findsTheGridOfADrawnCrossword() {
        List<InteractiveObject> found = new CellDetector(DetectorSettings.defaults())
                .detect(grey(drawPage(true)), new ArrayList<InteractiveObject>());

        assertEquals(1, found.size());
        assertSame(InteractiveObject.ObjectType.CROSSWORD, found.get(0).getType());
        Crossword crossword = (Crossword) found.get(0);
        Crossword.Cell[][] cells = crossword.getCells();
        assertEquals(ROWS, cells.length);
        assertEquals(COLS, cells[0].length);
        int editable = 0;
        for (Crossword.Cell[] row : cells)
            for (Crossword.Cell cell : row)
                if (cell != null && cell.getState() == Crossword.CellState.EDITABLE)
                    editable++;
        assertEquals(ROWS * COLS - 1, editable);
        // the black cell is a hole in the grid
        assertNull(cells[3][4]);
        // cells carry their place on the page
        Crossword.Cell cell = cells[7][9];
        assertTrue(Math.abs(cell.getPixelLeft() - cellLeft(9)) <= 1);
        assertTrue(Math.abs(cell.getPixelTop() - cellTop(7)) <= 1);
        assertSame(cell, crossword.findCellAt(cellLeft(9) + CELL / 2, cellTop(7) + CELL / 2));
        // neighbours are linked, so a word runs up to the hole
        assertEquals(COLS - 5, cells[3][6].getHorizontalWord().length);
    }

    @Test
    public void aPageWithoutGridGivesNoCrossword() {
        List<InteractiveObject> found = new CellDetector(DetectorSettings.defaults())
                .detect(grey(drawPage(false)), new ArrayList<InteractiveObject>());
        assertNotNull(found);
        assertEquals(0, found.size());
    }

    /** An object of another kind than the crossword. */
    static class Box extends InteractiveObject {
        Box() {
            super(ObjectType.BOX);
        }

        Box(JSONObject json) throws JSONException {
            super(json);
        }

        @Override protected JSONObject buildSpecData() { return new JSONObject(); }
        @Override public String buildHash() { return "box"; }
        @Override public boolean validateSpec(JSONObject state) { return true; }
        @Override public JSONObject buildExportJson() { return new JSONObject(); }
    }

    @Test
    public void savedObjectsReloadThroughTheDetectorsOfTheirKinds() throws Exception {
        List<InteractiveObject> found = new CellDetector(DetectorSettings.defaults())
                .detect(grey(drawPage(true)), new ArrayList<InteractiveObject>());
        found.add(new Box());
        File file = File.createTempFile("objects", ".json");
        assertTrue(ObjectFileIo.writeObjects(file, found));

        ObjectDetector boxes = new ObjectDetector(DetectorSettings.defaults()) {
            @Override
            public List<InteractiveObject> detect(int[][] image, List<InteractiveObject> detected) {
                return detected;
            }

            @Override
            public InteractiveObject fromJson(JSONObject json) throws JSONException {
                return "BOX".equals(json.getString("type")) ? new Box(json) : null;
            }
        };
        List<InteractiveObject> read = ObjectFileIo.readObjects(file,
                new ObjectDetectorChain(new CellDetector(DetectorSettings.defaults()), boxes));

        assertEquals(2, read.size());
        assertEquals(ROWS, ((Crossword) read.get(0)).getCells().length);
        assertSame(InteractiveObject.ObjectType.BOX, read.get(1).getType());
    }
}
