/*
 * Models a grid crossword as an interactive object: each cell has an edit state, a bounding box in
 * unscaled units, optional content and links to its four neighbours. The grid is built either from
 * a ready cell array, which also yields the overall bounds, or from saved spec JSON; buildSpecData
 * writes that same layout back, while buildExportJson and validateSpec carry only cell contents.
 * Cells find their horizontal and vertical word by walking editable neighbours and cache the
 * result. computeDirection and resolveDirection pick a typing direction and store it in one static
 * field that getCurrentWord reads. findCellAt maps a scaled point to a cell, and buildHash builds
 * an identifier from type, size, coarse position and the editable-cell pattern.
 */
package com.obnomex.pdf.crossword;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.pdf.interactive.InteractiveObject;

public class Crossword extends InteractiveObject {



    public static enum CellState {
        INVALID,
        NON_EDITABLE,
        EDITABLE,
    }

    /**
     * Only "n" and "e" are recognised. Any other literal, including the empty string that
     * formatCellState writes for INVALID, maps to INVALID, so the two methods round-trip.
     */
    public static CellState parseCellState(String literal) {
        if ("n".equals(literal)) return CellState.NON_EDITABLE;
        if ("e".equals(literal)) return CellState.EDITABLE;
        return CellState.INVALID;
    }

    public static String formatCellState(CellState state) {
        switch (state) {
            case NON_EDITABLE: return "n";
            case EDITABLE: return "e";
        }
        return "";
    }


    public static enum CrosswordType {
        INVALID,
        GENERIC,
        SOLUTION_WORD,
        SUDOKU
    }

    public static enum Direction {
        HORIZONTAL,
        VERTICAL
    }


    /**
     * Fields are protected so that Crossword can set owner and the neighbour links directly while
     * building the grid.
     */
    public static class Cell {

        /**
         * Set only when the cell is placed into a Crossword. The pixel getters read owner's scale,
         * so they must not be called on a cell that is not yet attached.
         */
        protected Crossword owner;
        /**
         * Each link is null at the grid edge or next to a hole. The hasEditable* checks test both
         * null and state before use.
         */
        protected Cell leftCell, upCell, rightCell, downCell;
        /**
         * Lazily built by getHorizontalWord and getVerticalWord. Once set, they are never cleared.
         */
        protected Cell[] horizontalWord, verticalWord;
        protected CellState state;
        /**
         * A null value means the cell is empty. isEmpty and isFilled test only for null, so an
         * empty string counts as filled.
         */
        protected  String  content;

        protected int row, column;

        /**
         * Unscaled box edges. The getPixel* methods multiply them by the owner's scaleX or scaleY
         * and round.
         */
        protected int left, top, right, bottom;

        public Cell(CellState state, int column, int row, int left, int top, int right, int bottom) {
            this.state = state;
            this.column = column;
            this.row = row;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Expects "t" as a state literal, "b" as a four-int array in left, top, right, bottom
         * order, and an optional "c" for content. A missing "t" or "b", or a short "b", throws
         * JSONException.
         */
        public Cell(JSONObject jsonObject, int col, int row) throws JSONException {
            state = parseCellState(jsonObject.getString("t"));
            column = col;
            this.row = row;
            // The null default keeps a cell without "c" empty instead of giving it a text value.
            content = jsonObject.optString("c", null);

            final JSONArray barr = jsonObject.getJSONArray("b");

            left = barr.getInt(0);
            top = barr.getInt(1);
            right = barr.getInt(2);
            bottom = barr.getInt(3);
        }

        /**
         * Static, so one direction is shared by every Cell of every Crossword. setDirection,
         * computeDirection and resolveDirection all overwrite it.
         */
        protected static Direction direction;

        /**
         * Midpoint by halving with a shift. For example, pixel top 10 and bottom 25 give 35 >> 1 =
         * 17.
         */
        public int getCenterY() {
            return (getPixelTop() + getPixelBottom()) >> 1;
        }

        public int getPixelLeft() {
            // For example, left 10 with scaleX 1.5 rounds to 15. Width and height are taken from
            // the rounded edges, so they can differ by one from a scaled size.
            return Math.round(getLeft() * owner.scaleX);
        }

        public int getPixelRight() {
            return Math.round(getRight() * owner.scaleX);
        }

        public int getPixelTop() {
            return Math.round(getTop() * owner.scaleY);
        }

        public int getPixelHeight() {
            return getPixelBottom() - getPixelTop();
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setDirection(Direction direction) {
            // Although it is an instance method, it writes the static field, so the change applies
            // to all cells.
            Cell.direction = direction;
        }

        public int getPixelWidth() {
            return getPixelRight() - getPixelLeft();
        }

        public int getPixelBottom() {
            return Math.round(getBottom() * owner.scaleY);
        }

        public int getCenterX() {
            return (getPixelLeft() + getPixelRight()) >> 1;
        }

        /**
         * Produces the same "t", "c", "b" layout that the JSON constructor reads. "c" is left out
         * for empty cells, so they reload as empty.
         */
        public JSONObject toJson() {

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("t", Crossword.formatCellState(state));

                if (content != null) {
                  jsonObject.put("c", content);
                }

                final JSONArray barr = new JSONArray();

                barr.put(left);
                barr.put(top);
                barr.put(right);
                barr.put(bottom);

                jsonObject.put("b", barr);
            }
            catch (Throwable err) {
                // Any failure makes the method return null rather than throw.
                jsonObject = null;
            }

            return jsonObject;
        }

        public int getTop() {
            return top;
        }

        public int getColumn() {

            return column;
        }

        public int getRow() {

            return row;
        }

        /**
         * Rules are tested in order and the first match wins, so reordering them changes
         * behaviour. The method never returns null: when nothing matches, it falls back to
         * HORIZONTAL.
         */
        public Direction computeDirection() {

            // Returns the direction for typing and stores it as the shared direction.
            //--------------------------------------------------------

            Cell[] horizontalCurrentWord = getHorizontalWord();
            Cell[] verticalCurrentWord = getVerticalWord();

            // A cell alone or in a two-cell horizontal run, which lies on the first or last row of
            // a longer vertical word, types downward. For example, a top-row cell whose horizontal
            // word has length 1 and vertical word has length 4 gets VERTICAL.
            if (horizontalCurrentWord.length <= 2
                    && verticalCurrentWord.length > 2
                    && (getRow() == 0 || getRow() == getOwner().rowCount - 1)) {
                direction = Direction.VERTICAL;
                return direction;
            }

            // verticalCurrentWord[0] is always in this cell's column, and indexing is possible
            // because every word array has at least one element.
            if (horizontalCurrentWord.length > 2
                    && verticalCurrentWord.length <= 2
                    && (verticalCurrentWord[0].getColumn() == 0 || verticalCurrentWord[verticalCurrentWord.length - 1].getRow() == getOwner().rowCount - 1)) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            // At the right end of a run, with filled editable cells to the left and below, typing
            // continues horizontally.
            if (hasEditableRight() == false
                    && hasEditableLeft() && getLeftCell().isFilled()
                    && hasEditableDown() && getDownCell().isFilled()) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            // An empty cell below, with filled cells above and to the right, points to a vertical
            // word still being typed.
            if (hasEditableDown() && getDownCell().isEmpty()
                    && hasEditableUp() && getUpCell().isFilled()
                    && hasEditableRight() && getRightCell().isFilled()) {
                direction = Direction.VERTICAL;
                return direction;
            }

            if (hasEditableDown() && getDownCell().isEmpty()
                    && hasEditableUp() && getUpCell().isEmpty()
                    && hasEditableLeft() && getLeftCell().isFilled()
                    && hasEditableRight()) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            if (hasEditableRight() && getRightCell().isEmpty()
                    && hasEditableLeft() && getLeftCell().isEmpty()
                    && hasEditableUp() && getUpCell().isFilled()
                    && hasEditableDown()) {
                direction = Direction.VERTICAL;
                return direction;
            }

            if (hasEditableDown() && getDownCell().isFilled()
                    && hasEditableUp()
                    && hasEditableLeft() && getLeftCell().isFilled() && hasEditableRight()) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            if (hasEditableRight() && getRightCell().isEmpty()
                    && hasEditableLeft() == false
                    && hasEditableUp() && getUpCell().isFilled()
                    && hasEditableDown()) {
                direction = Direction.VERTICAL;
                return direction;
            }

            // With no neighbour rule matching, position decides. The top-left cell prefers
            // HORIZONTAL, other top-row cells VERTICAL, and left-column cells HORIZONTAL.
            if (getRow() == 0 && getColumn() == 0 && hasEditableRight()) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            if (getRow() == 0 && hasEditableDown()) {
                direction = Direction.VERTICAL;
                return direction;
            }

            if (getColumn() == 0 && hasEditableRight()) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            // The start of a horizontal run, with no editable cell to the left but one to the
            // right, types horizontally. The next check treats the top of a vertical run the same
            // way.
            if (hasEditableLeft() != true && (hasEditableRight() == true)) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            if ((hasEditableUp() == false) && (hasEditableDown() == true)) {
                direction = Direction.VERTICAL;
                return direction;
            }

            if (hasEditableDown() != true && hasEditableRight() == true) {
                direction = Direction.HORIZONTAL;
                return direction;
            }


            if (hasEditableRight() != true && hasEditableDown() == true) {
                direction = Direction.VERTICAL;
                return direction;
            }

            // These two rules handle cells whose only editable neighbour lies behind them, left or
            // up, and so follow that word.
            if (hasEditableRight() != true
                    && hasEditableDown() != true
                    && hasEditableLeft() == true && (hasEditableUp() != true)) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            if (hasEditableRight() != true
                  && hasEditableDown() != true
                    && hasEditableLeft() != true && (hasEditableUp() == true)) {
                direction = Direction.VERTICAL;
                return direction;
            }


            // Here both left and up are editable, and the filled neighbour decides. An empty up
            // with a filled left gives HORIZONTAL, and the reverse gives VERTICAL.
            if (hasEditableRight() != true
                    && hasEditableDown() != true
                    && (hasEditableUp() == true && (getUpCell().isEmpty()) && (hasEditableLeft() && getLeftCell().isFilled()))) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            if (hasEditableRight() != true && hasEditableDown() != true && hasEditableUp() == true && getUpCell().isFilled() && hasEditableLeft() && getLeftCell().isEmpty()) {
                direction = Direction.VERTICAL;
                return direction;
            }

            if (hasEditableRight() != true
                    && hasEditableDown() != true
                    && (hasEditableUp() == true && (getUpCell().isFilled()) && (hasEditableLeft() && getLeftCell().isFilled()))) {
                direction = Direction.HORIZONTAL;
                return direction;
            }

            if (hasEditableRight() != true && hasEditableDown() == true) {
                direction = Direction.VERTICAL;
                return direction;
            }

            // Default for cells that match no earlier rule, for example an isolated editable cell.
            direction = Direction.HORIZONTAL;
            return direction;
        }

        /**
         * Unlike computeDirection, this can return null, and it then stores null in the shared
         * direction.
         */
        public Direction resolveDirection() {

            /* Resolves the direction from the filled state of the
               neighbouring cells in the horizontal and vertical word.
            */

            Cell[] horizontalCurrentWord = getHorizontalWord();
            Cell[] verticalCurrentWord = getVerticalWord();

            // Both indices are found by reference within this cell's own words, usually 0 or more.
            final int indexInHorizontal = indexInWord(this, horizontalCurrentWord);
            final int indexInVertical = indexInWord(this, verticalCurrentWord);

            // At the end of a horizontal run, a filled left neighbour means the word was typed up
            // to here.
            if (horizontalCurrentWord[horizontalCurrentWord.length - 1] == this) {

                if (hasEditableLeft() && getLeftCell().isFilled()) {
                    direction = Direction.HORIZONTAL;
                    return direction;
                }
            }

            if (verticalCurrentWord[verticalCurrentWord.length - 1] == this) {
                if (hasEditableUp() && getUpCell().isFilled()) {
                    direction = Direction.VERTICAL;
                    return direction;
                }
            }

            // Follows the word whose previous cell is filled, unless the other word's previous
            // cell is also filled. For example, with horizontal word [a, this, c] where a is
            // filled and this is first in its vertical word, the result is HORIZONTAL.
            if (indexInHorizontal > 0
                    && horizontalCurrentWord[indexInHorizontal - 1].isFilled() && (indexInVertical == 0 || verticalCurrentWord[indexInVertical - 1].isEmpty())) {

                direction = Direction.HORIZONTAL;
                return direction;
            }

            // The indexInHorizontal == 0 test comes first so that index 0 never reaches the [index
            // - 1] lookup.
            if (
                    indexInVertical > 0
                            && verticalCurrentWord[indexInVertical - 1].isFilled() && (indexInHorizontal == 0 || horizontalCurrentWord[indexInHorizontal - 1].isEmpty())) {

                direction = Direction.VERTICAL;
                return direction;
            }

            // With a null direction, getCurrentWord returns null and indexInCurrentWord returns -1
            // until a direction is set again.
            direction = null;
            return direction;
        }



        public int getBottom() {

            return bottom;
        }

        public Cell getDownCell() {

            return downCell;
        }

        public boolean hasEditableDown() {
            return downCell != null && downCell.state == CellState.EDITABLE;
        }

        public Cell getLeftCell() {
            return leftCell;
        }

        public boolean hasEditableLeft() {
            return leftCell != null && leftCell.state == CellState.EDITABLE;
        }

        public Cell getRightCell() {

            return rightCell;
        }

        public boolean hasEditableRight() {
            return rightCell != null && rightCell.state == CellState.EDITABLE;
        }

        public Cell getUpCell() {
            return upCell;
        }

        public boolean hasEditableUp() {
            return upCell != null && upCell.state == CellState.EDITABLE;
        }

        public String getContent() {
            return content;
        }

        /**
         * Returns null when the shared direction is null.
         */
        public Cell[] getCurrentWord() {
            Cell[] currentWord = null;

            if (direction == Direction.HORIZONTAL) {
                currentWord = getHorizontalWord();
            }
            else if (direction == Direction.VERTICAL) {
                currentWord = getVerticalWord();
            }

            return currentWord;
        }

        public Direction getDirection() {
            return direction;
        }

        /**
         * Walks left through EDITABLE neighbours to the run's first cell, then right to measure
         * the width, and fills a new array from left to right. The starting cell is included
         * whatever its own state. Only the neighbours must be EDITABLE to extend the run.
         */
        public Cell[] getHorizontalWord() {

            if (horizontalWord != null) {
                return horizontalWord;
            }

            Cell cell, left, right;

            cell = this;
            left = cell;
            while (left.getLeftCell() != null && left.getLeftCell().getState() == Crossword.CellState.EDITABLE) {
                left = left.getLeftCell();

                // If any cell met on the walk already holds a word, that same array is reused, so
                // cells of one run share an array instance.
                if (left.horizontalWord != null) {
                    horizontalWord = left.horizontalWord;
                    return horizontalWord;
                }
            }

            right = left;
            int width = 1;
            // For example, in a row N, E, E, E, N, starting at column 2, the walk leftward stops
            // at column 1, then right reaches column 3, so the width is 3 and the word is columns
            // 1 to 3.
            while (right.getRightCell() != null && right.getRightCell().getState() == Crossword.CellState.EDITABLE) {
                right = right.getRightCell();
                width ++;

                if (right.horizontalWord != null) {
                    horizontalWord = right.horizontalWord;
                    return horizontalWord;
                }
            }

            horizontalWord = new Cell[width];

            for (int i = 0; i < horizontalWord.length; i++) {
                horizontalWord[i] = left;
                left = left.getRightCell();
            }

            return horizontalWord;
        }

        public Crossword getOwner() {

            return owner;
        }

        public CellState getState() {

            return state;
        }

        /**
         * Same walk as getHorizontalWord, but along up and down links. The cached array is shared
         * the same way.
         */
        public Cell[] getVerticalWord() {
            if (verticalWord != null) {
                return verticalWord;
            }

            Cell cell, up, down;

            cell = this;
            up = cell;
            while (up.getUpCell() != null && up.getUpCell().getState() == Crossword.CellState.EDITABLE) {
                up = up.getUpCell();

                if (up.verticalWord != null) {
                    verticalWord = up.verticalWord;
                    return verticalWord;
                }
            }

            down = up;
            int height = 1;
            while (down.getDownCell() != null && down.getDownCell().getState() == Crossword.CellState.EDITABLE) {
                down = down.getDownCell();
                height ++;

                if (down.verticalWord != null) {
                    verticalWord = down.verticalWord;
                    return verticalWord;
                }
            }

            verticalWord = new Cell[height];

            for (int i = 0; i < verticalWord.length; i++) {
                verticalWord[i] = up;
                up = up.getDownCell();
            }

            return verticalWord;
        }

        public int indexInCurrentWord(Cell cell) {

            return indexInWord(cell, getCurrentWord());
        }

        /**
         * Matches by reference, not by content. Returns -1 for a null word or a cell that is not
         * in the word.
         */
        public int indexInWord(Cell cell, Cell[] word) {
            if (word == null) {
                return -1;
            }

            for (int i = 0; i < word.length; i++) {
                if (word[i] == cell) {
                    return i;
                }
            }

            return -1;
        }

        public boolean isEmpty() {

            return content == null;
        }

        public boolean isFilled() {

            return content != null;
        }

        public int getLeft() {

            return left;
        }

        public int getRight() {

            return right;
        }
    }

    protected CrosswordType crosswordType;
    protected int rowCount, columnCount;
    protected Cell[][] cells;

    private boolean offsetEnabled = false;

    /**
     * Expects cells in [row][column] order, with at least one row, and null entries for holes. The
     * column count comes from row 0.
     */
    public Crossword(int left, int top, Cell[][] cells) {

        super(ObjectType.CROSSWORD);

        columnCount = cells[0].length;
        rowCount = cells.length;
        // A single-row grid is taken as a solution word. Any other grid is taken as GENERIC.
        crosswordType = rowCount == 1 ? CrosswordType.SOLUTION_WORD : CrosswordType.GENERIC;

        this.cells = cells;

        // Left and top start from the given position and can only shrink to a cell's edge, while
        // right and bottom start at 0 and grow to the largest edge.
        int computedLeft = left,
            computedTop = top,
            computedRight = 0,
            computedBottom = 0;


        Cell cell;
        for (int row = 0; row < cells.length; row ++) {
            for (int col = 0; col < cells[row].length; col ++) {
                cell = cells[row][col];

                if (cell == null) {
                    continue;
                }

                // Needed before any pixel getter is used on the cell.
                cell.owner = this;

                if (cell.getLeft() < computedLeft) {
                    computedLeft = cell.getLeft();
                }

                if (cell.getTop() < computedTop) {
                    computedTop = cell.getTop();
                }

                if (cell.getRight() > computedRight) {
                    computedRight = cell.getRight();
                }

                if (cell.getBottom() > computedBottom) {
                    computedBottom = cell.getBottom();
                }

                // Links are assigned even when the neighbour is null, so holes leave a null link.
                if (row > 0) {
                    cell.upCell = this.cells[row - 1][col];
                }

                if (row < rowCount - 1) {
                    cell.downCell = this.cells[row + 1][col];
                }

                if (col > 0) {
                    cell.leftCell = this.cells[row][col - 1];
                }

                if (col < columnCount - 1) {
                    cell.rightCell = this.cells[row][col + 1];
                }
            }
        }

        setCells(left, top, computedLeft, computedTop, computedRight, computedBottom);
    }

    /**
     * Reads type, counts and a row-major "cells" array from the spec object. Counts larger than
     * the arrays throw JSONException.
     */
    public Crossword(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        final JSONObject spec = getSpecData(jsonObject);

        crosswordType = parseCrosswordType(spec.getString("type"));
        rowCount = spec.getInt("verticalCellsCount");
        columnCount = spec.getInt("horizontalCellsCount");

        final JSONArray rawCellsArray = spec.getJSONArray("cells");

        cells = new Cell[rowCount][columnCount];

        for (int row = 0; row < rowCount; row ++) {
            final JSONArray rawCellsArrayJSON = rawCellsArray.getJSONArray(row);

            for (int col = 0; col < columnCount; col ++) {
                final JSONObject rawCell = rawCellsArrayJSON.getJSONObject(col);

                // An empty object marks a hole and leaves a null entry. buildSpecData writes holes
                // this way.
                if (rawCell.length() > 0) {
                    Cell cell = new Cell(rawCell, col, row);
                    cell.owner = this;
                    cells[row][col] = cell;
                }
            }
        }

        // Runs after every cell exists, because linking a cell needs its right and down neighbours
        // already built.
        linkNeighbors();
    }

    private void linkNeighbors() {

        Cell cell;
        for (int row = 0; row < rowCount; row ++) {
            for (int col = 0; col < columnCount; col ++) {
                cell = cells[row][col];

                if (cell == null) { // Happens when there is a hole in the crossword
                    continue;
                }

                if (row > 0) {
                    cell.upCell = cells[row - 1][col];
                }

                if (row < rowCount - 1) {
                    cell.downCell = cells[row + 1][col];
                }

                if (col > 0) {
                    cell.leftCell = cells[row][col - 1];
                }

                if (col < columnCount - 1) {
                    cell.rightCell = cells[row][col + 1];
                }
            }
        }
    }


    /**
     * Case-sensitive exact match. Any unknown name gives INVALID.
     */
    public static CrosswordType parseCrosswordType(String literal) {
        if (literal.equals("GENERIC")) {
            return CrosswordType.GENERIC;
        }

        if (literal.equals("SOLUTION_WORD")) {
            return CrosswordType.SOLUTION_WORD;
        }

        if (literal.equals("SUDOKU")) {
            return CrosswordType.SUDOKU;
        }

        return CrosswordType.INVALID;
    }

    /**
     * INVALID and any unlisted value are written as "INVALID", which parseCrosswordType maps back
     * to INVALID.
     */
    public static String formatCrosswordType(CrosswordType type) {

        String literal;
        switch (type) {
            case GENERIC:
                literal = "GENERIC";
                break;

            case SOLUTION_WORD:
                literal = "SOLUTION_WORD";
                break;

            case SUDOKU:
                literal = "SUDOKU";
                break;

            default:
                literal = "INVALID";
                break;
        }

        return literal;
    }

    /**
     * Scans cells in row-major order and returns the first whose pixel box contains the point,
     * edges included. A point on a shared border therefore resolves to the earlier cell. Returns
     * null when nothing matches.
     */
    public Cell findCellAt(float x, float y) {

        // When enabled, x is shifted left by the scaled width before testing.
        if (offsetEnabled) {
            x -= getScaledWidth();
        }

        Cell cell;
        for (int row = 0; row < rowCount; row ++) {
            for (int col = 0; col < columnCount; col ++) {
                cell = cells[row][col];

                if (cell == null) {
                    continue;
                }

                // A cell far from y ends the scan of its row. For example, with pixel top 100,
                // bottom 120 and height 20, y = 70 is below 80, so the rest of that row is
                // skipped.
                if (y < cell.getPixelTop() - cell.getPixelHeight() || y > cell.getPixelBottom() + cell.getPixelHeight()) {
                    break;
                }

                if (y >= cell.getPixelTop() && y <= cell.getPixelBottom()
                        && x >= cell.getPixelLeft() && x <= cell.getPixelRight()) {
                    return cell;
                }
            }
        }

        return null;
    }

    public Cell[][] getCells() {

        return cells;
    }

    public CrosswordType getCrosswordType() {

        return crosswordType;
    }

    public boolean getOffsetEnabled() {

        return offsetEnabled;
    }

    public void setOffsetEnabled(boolean offsetEnabled) {

        this.offsetEnabled = offsetEnabled;
    }

    @Override
    protected JSONObject buildSpecData() throws JSONException {
        final JSONObject spec = new JSONObject();
        // Puts the enum itself rather than formatCrosswordType's literal, so the value written depends on
        // how JSONObject serialises an enum.
        spec.put("type", crosswordType);

        // Counts are stored so the JSON constructor can size the grid before reading "cells".
        spec.put("horizontalCellsCount", columnCount);
        spec.put("verticalCellsCount", rowCount);

        final JSONArray cellsArray = new JSONArray();

        for (int row = 0; row < cells.length; row ++) {
            final JSONArray cellsRowArray = new JSONArray();

            for (int col = 0; col < cells[row].length; col ++) {
                Cell cell = cells[row][col];
                final JSONObject cellJSON;
                // Holes become empty objects, which the JSON constructor turns back into null.
                if (cell == null) {
                    cellJSON = new JSONObject();
                }
                else {
                    cellJSON = cell.toJson();
                }

                cellsRowArray.put(cellJSON);
            }

            cellsArray.put(cellsRowArray);
        }

        spec.put("cells", cellsArray);
        return spec;
    }

    /**
     * Joins "io", the type name, the column and row counts, and the coarse placement with
     * underscores, then adds a CRC32 of the editable-cell pattern in hex.
     */
    @Override
    public String buildHash() {
        final StringBuilder hash = new StringBuilder();

        hash.append("io");
        hash.append('_');

        hash.append(typeToString(getType()));
        hash.append('_');

        hash.append(this.columnCount);
        hash.append('_');

        hash.append(this.rowCount);
        hash.append('_');

        // Shifting by 5 divides by 32, rounding down, so positions and spans within the same
        // 32-unit band give the same hash parts.
        hash.append(getCol() >> 5);
        hash.append('_');

        hash.append(getRow() >> 5);
        hash.append('_');

        hash.append(getColSpan() >> 5);
        hash.append('_');

        hash.append(getRowSpan() >> 5);

        final CRC32 contentCRC = new CRC32();

        int inputNumber = 0;
        int inputNumberPos = 0;

        for (int row = 0; row < cells.length; row ++) {
            for (int col = 0; col < cells[row].length; col ++) {
                // Feeds the accumulator before the ninth bit of a group. CRC32.update(int) uses
                // only the low eight bits, so older bits shifted above that byte need no reset.
                if (inputNumberPos == 8) {
                    contentCRC.update(inputNumber);
                    inputNumberPos = 0;
                }

                Cell cell = cells[row][col];

                if (cell != null && cell.getState() == CellState.EDITABLE) {
                    // Only EDITABLE cells set a bit. Holes and non-editable cells leave 0.
                    inputNumber |= 0x01;
                }

                inputNumber <<= 1;
                inputNumberPos ++;
            }
        }

        // Flushes the last group, whether full or partial. With no cells at all, nothing is fed
        // and the CRC value is 0.
        if (inputNumberPos > 0) {
            contentCRC.update(inputNumber);
        }

        final long crc32 = contentCRC.getValue();
        hash.append('_');
        // Long.toHexString adds no leading zeros, so the length of this part varies.
        hash.append(Long.toHexString(crc32));

        return hash.toString();
    }

    @Override
    public boolean validateSpec(JSONObject jsonObject) {
        boolean isSuccess = false;

        try {
            if (jsonObject == null) {
                isSuccess = true;
            }
            else {
                final JSONArray rawCellsArray = jsonObject.getJSONArray("cellsContent");

                for (int row = 0; row < cells.length; row ++) {
                    final JSONArray rawCellsArrayJSON = rawCellsArray.getJSONArray(row);

                    for (int col = 0; col < cells[row].length; col ++) {
                        if (cells[row][col] == null) {
                            continue;
                        }

                        // An entry without "c" clears the cell's content, so an exported empty
                        // cell reloads as empty.
                        final String content = rawCellsArrayJSON.getJSONObject(col).optString("c", null);
                        cells[row][col].setContent(content);
                    }
                }

                isSuccess = true;
            }
        }
        catch (Throwable err) {
            err.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public JSONObject buildExportJson() throws JSONException {
        final JSONObject root = new JSONObject();
        // Timestamp in whole seconds since the epoch, truncated.
        final long currentTimeSec = System.currentTimeMillis() / 1000;

        root.put("ts", currentTimeSec);

        final JSONArray rawCellsArray = new JSONArray();

        for (int row = 0; row < cells.length; row ++) {
            final JSONArray rawCellsArrayJSON = new JSONArray();

            for (int col = 0; col < cells[row].length; col ++) {
                final Cell cell = cells[row][col];
                final JSONObject cellJSON = new JSONObject();

                // Holes and empty cells both give an empty object.
                final String cellContent = cell == null ? null : cell.getContent();
                if (cellContent != null) {
                    cellJSON.put("c", cellContent);
                }

                rawCellsArrayJSON.put(cellJSON);
            }

            rawCellsArray.put(rawCellsArrayJSON);
        }

        root.put("cellsContent", rawCellsArray);

        return root;
    }
}
