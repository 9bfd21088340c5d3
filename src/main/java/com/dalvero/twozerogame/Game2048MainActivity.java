package com.dalvero.twozerogame;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

/**
 * The 2048 game of the start page's tools: a 4x4 board moved by swipes or the arrow keys; equal
 * tiles that meet merge and add to the score, and each move that changes the board adds a 2 (or,
 * one time in ten, a 4). The game is over when no move changes the board.
 */
public class Game2048MainActivity extends Activity {
    static final int SIZE = 4;
    /** Directions for {@link #move(int)}. */
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;

    final int[][] board = new int[SIZE][SIZE];
    int score;
    private final Random random = new Random();
    private final TextView[][] cells = new TextView[SIZE][SIZE];
    private TextView scoreView;
    private GestureDetector gestures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("2048");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(24, 24, 24, 24);
        scoreView = new TextView(this);
        scoreView.setTextSize(20);
        root.addView(scoreView);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(SIZE);
        grid.setRowCount(SIZE);
        // Four cells and their margins fit within the screen's width, less the root's padding.
        int side = Math.min(160, (getResources().getDisplayMetrics().widthPixels - 48) / SIZE - 12);
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                TextView cell = new TextView(this);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                cell.setTextColor(Color.BLACK);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(r), GridLayout.spec(c));
                lp.width = side;
                lp.height = side;
                lp.setMargins(6, 6, 6, 6);
                grid.addView(cell, lp);
                cells[r][c] = cell;
            }
        }
        root.addView(grid);
        Button newGame = new Button(this);
        newGame.setText("New game");
        newGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newGame();
            }
        });
        root.addView(newGame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy)) {
                    play(dx > 0 ? RIGHT : LEFT);
                } else {
                    play(dy > 0 ? DOWN : UP);
                }
                return true;
            }
        });
        newGame();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: play(LEFT); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: play(RIGHT); return true;
            case KeyEvent.KEYCODE_DPAD_UP: play(UP); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: play(DOWN); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void newGame() {
        for (int[] row : board) {
            java.util.Arrays.fill(row, 0);
        }
        score = 0;
        addTile();
        addTile();
        show();
    }

    /** A move that changes the board gets a new tile. */
    void play(int dir) {
        if (move(dir)) {
            addTile();
        }
        show();
    }

    /** Slides and merges every line towards dir; true if the board changed. */
    boolean move(int dir) {
        boolean changed = false;
        for (int i = 0; i < SIZE; i++) {
            int[] line = new int[SIZE];
            for (int j = 0; j < SIZE; j++) {
                line[j] = get(dir, i, j);
            }
            int[] merged = new int[SIZE];
            int n = 0;
            int last = 0;
            for (int v : line) {
                if (v == 0) {
                    continue;
                }
                if (last == v) {
                    merged[n - 1] = v * 2;
                    score += v * 2;
                    last = 0;
                } else {
                    merged[n++] = v;
                    last = v;
                }
            }
            for (int j = 0; j < SIZE; j++) {
                if (merged[j] != line[j]) {
                    changed = true;
                }
                set(dir, i, j, merged[j]);
            }
        }
        return changed;
    }

    /** j counts from the side the tiles move to. */
    private int get(int dir, int i, int j) {
        switch (dir) {
            case LEFT: return board[i][j];
            case RIGHT: return board[i][SIZE - 1 - j];
            case UP: return board[j][i];
            default: return board[SIZE - 1 - j][i];
        }
    }

    private void set(int dir, int i, int j, int v) {
        switch (dir) {
            case LEFT: board[i][j] = v; break;
            case RIGHT: board[i][SIZE - 1 - j] = v; break;
            case UP: board[j][i] = v; break;
            default: board[SIZE - 1 - j][i] = v; break;
        }
    }

    private void addTile() {
        ArrayList<int[]> free = new ArrayList<int[]>();
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                if (board[r][c] == 0) {
                    free.add(new int[]{r, c});
                }
            }
        }
        if (!free.isEmpty()) {
            int[] p = free.get(random.nextInt(free.size()));
            board[p[0]][p[1]] = random.nextInt(10) == 0 ? 4 : 2;
        }
    }

    boolean isGameOver() {
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                if (board[r][c] == 0
                        || (c + 1 < SIZE && board[r][c] == board[r][c + 1])
                        || (r + 1 < SIZE && board[r][c] == board[r + 1][c])) {
                    return false;
                }
            }
        }
        return true;
    }

    private void show() {
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                int v = board[r][c];
                cells[r][c].setText(v == 0 ? "" : String.valueOf(v));
                cells[r][c].setBackgroundColor(v == 0 ? 0xFFCDC1B4 : Color.HSVToColor(new float[]{40f - Math.min(11, Integer.numberOfTrailingZeros(v)) * 3f, 0.2f + Math.min(11, Integer.numberOfTrailingZeros(v)) * 0.06f, 0.95f}));
            }
        }
        scoreView.setText("Score: " + score + (isGameOver() ? "  (game over)" : ""));
    }
}
