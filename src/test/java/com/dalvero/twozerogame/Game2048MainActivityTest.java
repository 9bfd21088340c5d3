package com.dalvero.twozerogame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 2048: equal tiles merge once per move and score their sum; a move that changes nothing adds no tile. */
@RunWith(RobolectricTestRunner.class)
public class Game2048MainActivityTest {

    @Test
    public void leftMoveMergesPairsOnce() {
        Game2048MainActivity game = Robolectric.buildActivity(Game2048MainActivity.class).setup().get();
        int[][] b = game.board;
        for (int[] row : b) java.util.Arrays.fill(row, 0);
        b[0] = new int[]{2, 2, 2, 2};
        b[1] = new int[]{4, 0, 0, 4};
        game.score = 0;

        assertTrue(game.move(Game2048MainActivity.LEFT));
        assertEquals("[4, 4, 0, 0]", java.util.Arrays.toString(b[0]));
        assertEquals("[8, 0, 0, 0]", java.util.Arrays.toString(b[1]));
        assertEquals(16, game.score);
    }

    @Test
    public void fullBoardWithoutPairsIsOver() {
        Game2048MainActivity game = Robolectric.buildActivity(Game2048MainActivity.class).setup().get();
        for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) game.board[r][c] = ((r + c) % 2 == 0) ? 2 : 4;
        assertTrue(game.isGameOver());
        assertFalse(game.move(Game2048MainActivity.LEFT));
    }
}
