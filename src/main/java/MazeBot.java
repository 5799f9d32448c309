/*
 * Chooses the next cell to target on a 10x10 board, mixing random, parity, spread-out,
 * tally-ranked and fit-checked picks by level, and following up around cells whose map value is 4.
 * startLevel fills openCells with one position per cell, carrying the tally value from
 * GameModel.tallyGrid. Each nextMove call first drops the previous target from openCells, then
 * either hunts for a fresh cell or probes the neighbours of focusCell. Callers feed results back
 * through markVisited, which pushes cells onto backtrackStack, and rememberCell, which feeds the
 * spread-out pick. setMapBoard must come before nextMove or markVisited, because both read
 * mapBoard.grid.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class MazeBot {
    /**
     * Only reset() uses this board, to randomize and hide its fleet.
     */
    private Board currentBoard;
    /**
     * Read for cell values, ship state, open-water checks and ship-fit checks while choosing
     * moves.
     */
    private Board mapBoard;
    /**
     * The cell returned by the last nextMove; (-1,-1) means nothing has been chosen yet.
     */
    private Position target = null;
    /**
     * The cell whose neighbours are probed; an x of -1 sends nextMove into hunt mode.
     */
    private Position focusCell = null;
    /**
     * Used as a LIFO stack of cells that held map value 4 when markVisited saw them; popBacktrack
     * reads from its end.
     */
    private Vector backtrackStack;
    /**
     * Cells still eligible as targets; chosen cells leave it either inside a pick method or at the
     * start of the next nextMove.
     */
    private Vector openCells;
    /**
     * Parity subset of openCells, rebuilt on each hunt from level 1 upward; picks remove from it
     * without touching openCells.
     */
    private Vector checkerCells;
    /**
     * Bounded queue of at most historyLimit cells, oldest first.
     */
    private Vector recentCells;
    /**
     * openCells in descending tally order, rebuilt by sortCandidates.
     */
    private Vector sortedCells;
    private Random random = new Random();
    private int level;
    /**
     * Count of markVisited calls that recorded a value-4 cell since the last hunt; at 2 or more
     * the probe keeps to one axis.
     */
    private int stepCount;
    /**
     * True after stepping along x (up or down), false after stepping along y; read only once
     * stepCount reaches 2.
     */
    private boolean horizontalFirst;
    private int historyLimit;
    private int proximityRadius;
    /**
     * Indexed by level minus 1 for levels 1 to 8; a roll in 0..59 below the entry means a
     * fit-checked pick, otherwise a parity pick.
     */
    private static int[] thresholds = {50, 48, 40, 30, 20, 15, 12, 10};
    /**
     * Rows for levels 9 to 13: a roll in 0..59 below the first bound gives a parity pick, below
     * the second a spread-out pick, otherwise a fit-checked pick.
     */
    private static int[][] edgeThresholds = {{36, 48}, {24, 48}, {20, 40}, {20, 60}, {10, 60}};
    /**
     * Rows for levels 14 and up, same scheme with a third bound that selects a tally-ranked pick;
     * at level 18 {0,15,60} never yields a parity or fit-checked pick.
     */
    private static int[][] ringThresholds = {{10, 40, 50}, {10, 30, 50}, {12, 24, 48}, {15, 30, 60}, {0, 15, 60}, {0, 5, 60}};

    public MazeBot() {
        // The -1 sentinels make the first nextMove take the hunt branch.
        this.target = new Position(-1, -1, -1);
        this.focusCell = new Position(-1, -1, -1);
        this.level = 0;
        this.backtrackStack = new Vector();
        this.openCells = new Vector();
        this.recentCells = new Vector();
        this.sortedCells = new Vector();
        this.stepCount = 0;
        this.horizontalFirst = true;
        // With 3, isNearRecent compares against the last three remembered cells.
        this.historyLimit = 3;
        // A radius of 4 excludes a 7x7 square around each remembered cell, since the bounds in
        // isNearRecent are strict.
        this.proximityRadius = 4;
    }

    public final void setCurrentBoard(Board board) {
        this.currentBoard = board;
    }

    public final void setMapBoard(Board mapView) {
        this.mapBoard = mapView;
    }

    public final void reset() {
        // Ships are hidden after the fleet is placed, so randomizeFleet must run first.
        this.currentBoard.randomizeFleet();

        for(int shipIdx = 0; shipIdx < this.currentBoard.ships.length; ++shipIdx) {
            this.currentBoard.ships[shipIdx].setVisible(false);
        }

    }

    public final void startLevel(int level) {
        this.level = level;
        // Appends 100 positions without clearing openCells first, so it expects an empty list.
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                this.openCells.addElement(new Position(row, col, GameModel.tallyGrid[row][col]));
            }
        }

        // Levels up to 3 never read sortedCells, so they skip the quadratic sort.
        if (this.level > 3) {
            this.sortCandidates();
        }
    }

    private int getRandomChance() {
        // Falls by one per level: 25 at level 0, 16 at level 9, 5 at level 20, compared with a
        // roll in 0..99.
        return 25 - this.level * 1;
    }

    // Picks the next cell; the strategy mix depends on the level tier (0, 1-8, 9-13, 14-20).
    public final Position nextMove() {
        // The loop body runs again only when a branch sets retry to 1; every plain continue below
        // ends the loop, because retry was reset to 0 at the top, and nextMove returns whatever
        // target holds then.
        int retry = 1;

        while(retry != 0) {
            retry = 0;
            // Level 0: the hunt uses only random passable picks and fit-checked picks.
            if (this.level == 0) {
                // Drops the last returned cell from openCells, so a target chosen by a pick method
                // that did not remove it is consumed here on the following call.
                this.removeCurrentTarget();
                // Hunt when nothing was targeted yet, when the last target's map value is now 5,
                // or when there is no focus cell to probe around.
                if (this.target.x() == -1 || this.target.y() == -1 || this.mapBoard.grid[this.target.x()][this.target.y()] == 5 || this.focusCell.x() == -1 || this.focusCell.y() == -1) {
                    this.removeFinishedCells();
                    this.stepCount = 0;
                    // Resumes around the most recent value-4 cell still on the stack; an empty
                    // stack yields the -1 sentinel, which sends the next call back into hunting.
                    this.focusCell = this.popBacktrack();
                    // For example, at level 0 a roll of 0..24 out of 0..99 gives a random passable
                    // pick, a 25% chance.
                    if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                        this.pickRandomPassable();
                        // Ends the loop with the newly picked target, since retry is 0.
                        continue;
                    }

                    this.pickValidCell();
                    continue;
                }

                // After two recorded cells, the probe keeps to the axis of the last step: up then
                // down when horizontalFirst is true, otherwise left then right.
                if (this.stepCount >= 2) {
                    if (this.horizontalFirst) {
                        // A neighbour qualifies only if it is open water on mapBoard and is still
                        // present in openCells; indexOf matches by Position.equals.
                        if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                            this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                        } else if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                            // Both ends of the axis are blocked, so it falls back to an older cell
                            // from the stack and retries along the same axis.
                            this.focusCell = this.popBacktrack();
                            if (this.focusCell.x() != -1) {
                                // Setting retry runs the whole body again; stepCount is unchanged,
                                // so the retry stays in this axis branch.
                                retry = 1;
                                continue;
                            }

                            // The stack is empty; target keeps its previous value and the loop
                            // ends.
                            this.removeCurrentTarget();
                        } else {
                            this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                        }
                    } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    } else if (!this.canMoveRight(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) == -1) {
                        this.focusCell = this.popBacktrack();
                        if (this.focusCell.x() != -1) {
                            retry = 1;
                            continue;
                        }

                        // The stack is exhausted, so a fresh cell is picked with the same odds as
                        // the hunt branch.
                        if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                            this.pickRandomPassable();
                        } else {
                            this.pickValidCell();
                        }
                    } else {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    }
                } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                    // Fewer than two recorded cells: tries left, up, right and down in that order,
                    // and records which axis the chosen step used.
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    this.horizontalFirst = false;
                } else if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                    this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                    this.horizontalFirst = true;
                } else if (this.canMoveRight(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) != -1) {
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    this.horizontalFirst = false;
                } else {
                    if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                        // No neighbour is open, so the loop ends with target unchanged.
                        continue;
                    }

                    this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                    this.horizontalFirst = true;
                }
            } else if (this.level < 9) {
                // Levels 1 to 8 add parity picks, weighted by thresholds.
                this.removeCurrentTarget();
                if (this.target.x() == -1 || this.target.y() == -1 || this.mapBoard.grid[this.target.x()][this.target.y()] == 5 || this.focusCell.x() == -1 || this.focusCell.y() == -1) {
                    this.removeFinishedCells();
                    // Rebuilds the parity set from openCells so that cells removed since the last
                    // hunt are not offered.
                    this.buildCheckerCells();
                    this.stepCount = 0;
                    this.focusCell = this.popBacktrack();
                    if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                        this.pickRandomPassable();
                        continue;
                    }

                    // At level 1 a roll below 50 of 60 gives a fit-checked pick; at level 8 only
                    // below 10, so parity picks dominate.
                    if (Math.abs(this.random.nextInt()) % 60 < thresholds[this.level - 1]) {
                        this.pickValidCell();
                        continue;
                    }

                    this.pickCheckerCell();
                    continue;
                }

                if (this.stepCount >= 2) {
                    if (this.horizontalFirst) {
                        if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                            this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                        } else if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                            this.focusCell = this.popBacktrack();
                            if (this.focusCell.x() != -1) {
                                retry = 1;
                                continue;
                            }

                            this.removeCurrentTarget();
                        } else {
                            this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                        }
                    } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    } else if (!this.canMoveRight(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) == -1) {
                        this.focusCell = this.popBacktrack();
                        if (this.focusCell.x() != -1) {
                            retry = 1;
                            continue;
                        }

                        // Refreshes openCells and the parity set before hunting again, as the main
                        // hunt branch does.
                        this.removeFinishedCells();
                        this.buildCheckerCells();
                        if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                            this.pickRandomPassable();
                        } else if (Math.abs(this.random.nextInt()) % 60 < thresholds[this.level - 1]) {
                            this.pickValidCell();
                        } else {
                            this.pickCheckerCell();
                        }
                    } else {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    }
                } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    this.horizontalFirst = false;
                } else if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                    this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                    this.horizontalFirst = true;
                } else if (this.canMoveRight(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) != -1) {
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    this.horizontalFirst = false;
                } else {
                    if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                        continue;
                    }

                    this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                    this.horizontalFirst = true;
                }
            } else if (this.level < 14) {
                // Levels 9 to 13 add spread-out picks that avoid recently remembered cells.
                this.removeCurrentTarget();
                if (this.target.x() == -1 || this.target.y() == -1 || this.mapBoard.grid[this.target.x()][this.target.y()] == 5 || this.focusCell.x() == -1 || this.focusCell.y() == -1) {
                    this.removeFinishedCells();
                    this.buildCheckerCells();
                    this.stepCount = 0;
                    this.focusCell = this.popBacktrack();
                    // The band roll is drawn before the random-chance roll, and both are
                    // independent.
                    int roll = Math.abs(this.random.nextInt()) % 60;
                    if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                        this.pickRandomPassable();
                        continue;
                    }

                    // At level 9, {36,48} gives parity for 0..35, spread-out for 36..47 and
                    // fit-checked for 48..59.
                    if (roll < edgeThresholds[this.level - 9][0]) {
                        this.pickCheckerCell();
                        continue;
                    }

                    if (roll < edgeThresholds[this.level - 9][1]) {
                        this.pickUnvisitedCell();
                        continue;
                    }

                    this.pickValidCell();
                    continue;
                }

                if (this.stepCount >= 2) {
                    if (this.horizontalFirst) {
                        if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                            this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                        } else if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                            this.focusCell = this.popBacktrack();
                            if (this.focusCell.x() != -1) {
                                retry = 1;
                                continue;
                            }

                            this.removeCurrentTarget();
                        } else {
                            this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                        }
                    } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    } else if (!this.canMoveRight(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) == -1) {
                        this.focusCell = this.popBacktrack();
                        if (this.focusCell.x() != -1) {
                            retry = 1;
                            continue;
                        }

                        this.removeFinishedCells();
                        this.buildCheckerCells();
                        int roll = Math.abs(this.random.nextInt()) % 60;
                        if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                            this.pickRandomPassable();
                        } else if (roll < edgeThresholds[this.level - 9][0]) {
                            this.pickCheckerCell();
                        } else if (roll < edgeThresholds[this.level - 9][1]) {
                            this.pickUnvisitedCell();
                        } else {
                            this.pickValidCell();
                        }
                    } else {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    }
                } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    this.horizontalFirst = false;
                } else if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                    this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                    this.horizontalFirst = true;
                } else if (this.canMoveRight(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) != -1) {
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    this.horizontalFirst = false;
                } else {
                    if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                        continue;
                    }

                    this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                    this.horizontalFirst = true;
                }
            } else {
                // Above level 20 the loop ends at once and the previous target is returned.
                if (this.level > 20) {
                    continue;
                }

                this.removeCurrentTarget();
                if (this.target.x() == -1 || this.target.y() == -1 || this.mapBoard.grid[this.target.x()][this.target.y()] == 5 || this.focusCell.x() == -1 || this.focusCell.y() == -1) {
                    this.removeFinishedCells();
                    this.buildCheckerCells();
                    // Re-sorting after removeFinishedCells keeps sortedCells in step with the
                    // cells still open.
                    this.sortCandidates();
                    this.stepCount = 0;
                    this.focusCell = this.popBacktrack();
                    int roll = Math.abs(this.random.nextInt()) % 60;
                    if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                        this.pickRandomPassable();
                        continue;
                    }

                    // At level 14, {10,40,50} gives parity for 0..9, spread-out for 10..39,
                    // tally-ranked for 40..49 and fit-checked for 50..59.
                    if (roll < ringThresholds[this.level - 14][0]) {
                        this.pickCheckerCell();
                        continue;
                    }

                    if (roll < ringThresholds[this.level - 14][1]) {
                        this.pickUnvisitedCell();
                        continue;
                    }

                    if (roll < ringThresholds[this.level - 14][2]) {
                        this.pickSortedCell();
                        continue;
                    }

                    this.pickValidCell();
                    continue;
                }

                if (this.stepCount >= 2) {
                    if (this.horizontalFirst) {
                        if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                            this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                        } else if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                            this.focusCell = this.popBacktrack();
                            if (this.focusCell.x() != -1) {
                                retry = 1;
                                continue;
                            }

                            this.removeCurrentTarget();
                        } else {
                            this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                        }
                    } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    } else if (!this.canMoveRight(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) == -1) {
                        this.focusCell = this.popBacktrack();
                        if (this.focusCell.x() != -1) {
                            retry = 1;
                            continue;
                        }

                        // Rebuilds the parity and sorted lists, but unlike the main hunt branch it
                        // does not call removeFinishedCells first.
                        this.buildCheckerCells();
                        this.sortCandidates();
                        int roll = Math.abs(this.random.nextInt()) % 60;
                        if (Math.abs(this.random.nextInt()) % 100 < this.getRandomChance()) {
                            this.pickRandomPassable();
                        } else if (roll < ringThresholds[this.level - 14][0]) {
                            this.pickCheckerCell();
                        } else if (roll < ringThresholds[this.level - 14][1]) {
                            this.pickUnvisitedCell();
                        } else if (roll < ringThresholds[this.level - 14][2]) {
                            this.pickSortedCell();
                        } else {
                            this.pickValidCell();
                        }
                    } else {
                        this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    }
                } else if (this.canMoveLeft(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() - 1)) != -1) {
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() - 1);
                    this.horizontalFirst = false;
                } else if (this.canMoveUp(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x() - 1, this.focusCell.y())) != -1) {
                    this.target = new Position(this.focusCell.x() - 1, this.focusCell.y());
                    this.horizontalFirst = true;
                } else if (this.canMoveRight(this.focusCell.x(), this.focusCell.y()) && this.openCells.indexOf(new Position(this.focusCell.x(), this.focusCell.y() + 1)) != -1) {
                    this.target = new Position(this.focusCell.x(), this.focusCell.y() + 1);
                    this.horizontalFirst = false;
                } else {
                    if (!this.canMoveDown(this.focusCell.x(), this.focusCell.y()) || this.openCells.indexOf(new Position(this.focusCell.x() + 1, this.focusCell.y())) == -1) {
                        continue;
                    }

                    this.target = new Position(this.focusCell.x() + 1, this.focusCell.y());
                    this.horizontalFirst = true;
                }
            }
        }

        return this.target;
    }

    private void buildCheckerCells() {
        // A new Vector each time, so cells removed from openCells since the last build are gone.
        this.checkerCells = new Vector();
        Enumeration candidates = this.openCells.elements();

        while(candidates.hasMoreElements()) {
            Position candidate;
            // Keeps cells where x+y is even, for example (0,0), (0,2) and (1,1), which is half of
            // a full 10x10 board.
            if (((candidate = (Position)candidates.nextElement()).x() + candidate.y()) % 2 == 0) {
                this.checkerCells.addElement(candidate);
            }
        }

    }

    private void sortCandidates() {
        // Replaces sortedCells outright, so earlier removals made by pickSortedCell are rebuilt
        // from openCells.
        Enumeration candidates = this.openCells.elements();
        this.sortedCells = new Vector();

        while(candidates.hasMoreElements()) {
            this.insertSorted((Position)candidates.nextElement());
        }
    }

    // Keeps sortedCells ordered by descending value.
    private void insertSorted(Position candidate) {
        // Inserts before the first element whose value is strictly smaller, so equal values keep
        // arrival order; for example, inserting 7 into [9,5,5] gives [9,7,5,5], and inserting 5
        // appends after the existing 5s.
        int idx = 0;
        Position existing;
        Enumeration ordered = this.sortedCells.elements();

        while(ordered.hasMoreElements()) {
            if ((existing = (Position)ordered.nextElement()).value() < candidate.value()) {
                this.sortedCells.insertElementAt(candidate, idx);
                break;
            }

            ++idx;
        }

        // If an insert happened, size has grown past idx, so this appends only when the scan
        // reached the end without inserting, including into an empty list.
        if (idx == this.sortedCells.size()) {
            this.sortedCells.addElement(candidate);
        }

    }

    private boolean isNearRecent(int x, int y) {
        Position last;
        int nearby = this.proximityRadius;
        Enumeration enumeration = this.recentCells.elements();

        while(enumeration.hasMoreElements()) {
            // Strict bounds on both axes: a remembered cell at (5,5) covers x and y from 2 to 8.
            if ((last = (Position)enumeration.nextElement()).x() - nearby < x && x < last.x() + nearby && last.y() - nearby < y && y < last.y() + nearby) {
                return true;
            }
        }

        return false;
    }

    public final void markVisited(Position cell) {
        // Reads the map at call time, so the cell counts only if it already holds 4; cells with
        // other values leave the stack and focus unchanged.
        if (this.mapBoard.grid[cell.x()][cell.y()] == 4) {
            ++this.stepCount;
            this.backtrackStack.addElement(cell);
            this.focusCell = cell;
        }

    }

    public final void rememberCell(int x, int y) {
        // Evicts the oldest entry first, keeping at most historyLimit cells.
        if (this.recentCells.size() >= this.historyLimit) {
            this.recentCells.removeElementAt(0);
        }

        this.recentCells.addElement(new Position(x, y));
    }

    private void removeCurrentTarget() {
        // Vector.removeElement removes the first element equal, by Position.equals, to a position
        // with the target's coordinates; if none matches, nothing changes.
        this.openCells.removeElement(new Position(this.target.x(), this.target.y()));
    }

    // Pops the most recent cell, skipping any whose grid value is 5.
    private Position popBacktrack() {
        // Recurses past cells whose map value is 5, discarding them, so the returned cell is the
        // newest remaining one, or the (-1,-1,-1) sentinel once the stack is empty.
        if (this.backtrackStack.size() != 0) {
            Position cell = (Position)this.backtrackStack.lastElement();
            this.backtrackStack.removeElementAt(this.backtrackStack.size() - 1);
            if (this.mapBoard.grid[cell.x()][cell.y()] == 5) {
                return this.popBacktrack();
            }

            return cell;
        } else {
            return new Position(-1, -1, -1);
        }
    }

    private void pickRandomCell() {
        Position candidate;
        // openCells must not be empty; a size of zero makes the modulo throw ArithmeticException.
        int randomIdx = Math.abs(this.random.nextInt()) % this.openCells.size();
        candidate = (Position)this.openCells.elementAt(randomIdx);
        this.openCells.removeElementAt(randomIdx);
        this.target = candidate;
    }

    private void pickUnvisitedCell() {
        // Only open cells outside every remembered cell's square survive the filter.
        Vector filtered = new Vector();
        Enumeration candidates = this.openCells.elements();

        while(candidates.hasMoreElements()) {
            Position candidate = (Position)candidates.nextElement();
            if (!this.isNearRecent(candidate.x(), candidate.y())) {
                filtered.addElement(candidate);
            }
        }

        // When every open cell is near a remembered cell, it falls back to an unfiltered random
        // pick.
        if (filtered.size() == 0) {
            this.pickRandomCell();
            return;
        }

        int index = Math.abs(this.random.nextInt()) % filtered.size();
        Position chosen = (Position)filtered.elementAt(index);
        // Removing from the local list has no lasting effect; the chosen cell leaves openCells
        // through removeCurrentTarget on the next call.
        filtered.removeElementAt(index);
        this.target = chosen;
    }

    private void pickCheckerCell() {
        // An empty parity set falls through to a fit-checked pick.
        if (this.checkerCells.size() == 0) {
            this.pickValidCell();
        } else {
            int randomIdx = Math.abs(this.random.nextInt()) % this.checkerCells.size();
            Position checkerCell = (Position)this.checkerCells.elementAt(randomIdx);
            this.checkerCells.removeElementAt(randomIdx);
            this.target = checkerCell;
        }
    }

    private void pickValidCell() {
        int shipLength;
        Position[] candidates;
        // A next ship length of 1 skips the fit filter and goes straight to a random pick.
        if ((shipLength = this.mapBoard.getNextShipLength()) == 1) {
            candidates = null;
        } else {
            // Sized for the worst case, where every open cell fits, and trimmed afterwards.
            Position[] found = new Position[this.openCells.size()];
            Enumeration cells = this.openCells.elements();
            int count = 0;

            while(cells.hasMoreElements()) {
                Position cell = (Position)cells.nextElement();
                if (this.mapBoard.hasRoomFor(cell, shipLength)) {
                    found[count] = cell;
                    ++count;
                }
            }

            // For example, 40 open cells with 12 that fit are copied into a 12-element array.
            if (count != found.length) {
                Position[] trimmed = new Position[count];

                for(int idx = 0; idx < trimmed.length; ++idx) {
                    trimmed[idx] = found[idx];
                }

                found = trimmed;
            }

            candidates = found;
        }

        if (candidates != null && candidates.length != 0) {
            // The chosen cell stays in openCells until removeCurrentTarget drops it on the next
            // call.
            this.target = candidates[Math.abs(this.random.nextInt()) % candidates.length];
        } else {
            this.pickRandomCell();
        }
    }

    private void pickSortedCell() {
        int limit;
        // Caps the draw to the five highest tallies; with 3 sorted cells the limit is 3, and an
        // empty list makes the modulo throw.
        if (this.sortedCells.size() > 5) {
            limit = 5;
        } else {
            limit = this.sortedCells.size();
        }

        int idx = Math.abs(this.random.nextInt()) % limit;
        Position candidate = (Position)this.sortedCells.elementAt(idx);
        this.sortedCells.removeElementAt(idx);
        // Removed from both lists here, so the removeCurrentTarget call on the next turn finds
        // nothing to remove.
        this.openCells.removeElement(candidate);
        this.target = candidate;
    }

    private void pickRandomPassable() {
        // Up to 20 random draws; each cell whose map value is 2 or 0 is removed from openCells and
        // becomes the target, even if the open-water check then fails.
        for(int searchCount = 0; searchCount < 20; ++searchCount) {
            int ix = Math.abs(this.random.nextInt()) % this.openCells.size();
            Position p;
            if (this.mapBoard.grid[(p = (Position)this.openCells.elementAt(ix)).x()][p.y()] == 2 || this.mapBoard.grid[p.x()][p.y()] == 0) {
                this.openCells.removeElement(p);
                this.target = p;
                // Stops only when the drawn cell is also open water; otherwise the search keeps
                // drawing.
                if (this.mapBoard.isOpenWater(this.target.x(), this.target.y())) {
                    return;
                }
            }
        }

        // After 20 draws without an accepted cell, a plain random pick overwrites any target set
        // above.
        this.pickRandomCell();
    }

    private boolean canMoveUp(int i, int j) {
        // Bounds guard for the 0..9 grid, so isOpenWater is asked only about cells on the board;
        // the other three checks mirror it.
        return i > 0 ? this.mapBoard.isOpenWater(i - 1, j) : false;
    }

    private boolean canMoveDown(int i, int j) {
        return i < 9 ? this.mapBoard.isOpenWater(i + 1, j) : false;
    }

    private boolean canMoveLeft(int i, int j) {
        return j > 0 ? this.mapBoard.isOpenWater(i, j - 1) : false;
    }

    private boolean canMoveRight(int i, int j) {
        return j < 9 ? this.mapBoard.isOpenWater(i, j + 1) : false;
    }

    private void removeFinishedCells() {
        int i = 0;
        Position[] occupiedCells = null;

        for(i = 0; i < this.mapBoard.ships.length; ++i) {
            // Cells of sunk ships leave openCells, which keeps later picks off them; cells of
            // ships not yet sunk stay.
            if (this.mapBoard.ships[i].isSunk()) {
                occupiedCells = this.mapBoard.ships[i].getCells();

                for(int j = 0; j < occupiedCells.length; ++j) {
                    this.openCells.removeElement(occupiedCells[j]);
                }
            }
        }

    }
}
