package ru.talrolor.kino.hd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talrolor.kino.hd.Helpers.Sql;

@RunWith(RobolectricTestRunner.class)
public class PositionsTest {
    @Test
    public void resumePositionIsReadBackUnderItsKey() {
        Sql.Work("f_1s0e2", "4200");
        Sql.Work("f_1s0e2", "5300");
        assertEquals(5300, (int) Sql.Get("f_1s0e2"));
        assertEquals(0, (int) Sql.Get("f_1s0e3"));
    }
}
