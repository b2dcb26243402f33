package com.pribetec.scanner2018;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SmokeTest extends AppTestCase {
    @Test
    public void logsIn() throws Exception {
        logIn("anna@example.com", "secret1");
        waitFor(() -> query(() -> db().getEventDao().getAllByUserId(1)).size() == 3);
        assertEquals("anna@example.com", query(() -> db().getUserDao().getFirst()).getEmail());
    }

    @Test
    public void logsInAgain() throws Exception {
        logIn("bram@example.com", "secret2");
        waitFor(() -> query(() -> db().getEventDao().getAllByUserId(2)).size() == 1);
    }
}
