package app.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webdav.ServerInfo;

/** A WebDAV server saved, read back, edited and deleted, as its screens do. */
@RunWith(RobolectricTestRunner.class)
public class ServerInfoDaoTest {
    @Test
    public void savedServerComesBack() {
        // the app opens the same store at its start (ImageViewerApp.webDavServerDb)
        ServerInfoDao dao = new ServerInfoDao(new ServerDatabase(RuntimeEnvironment.getApplication()).open());
        ServerInfo si = new ServerInfo(-1, "dav.example.org", 8080, "bob", "pw", "/files");
        assertTrue(dao.save(si));
        Vector all = dao.getAll();
        ServerInfo back = (ServerInfo) all.get(all.size() - 1);
        assertEquals("bob", back.getUserName());
        assertEquals("http://dav.example.org:8080/files", back.getUrl());
        back.setPassword("new");
        assertTrue(dao.update(back));
        assertEquals("new", ((ServerInfo) dao.getAll().get(all.size() - 1)).getPassword());
        assertTrue(dao.delete(back));
        assertEquals(all.size() - 1, dao.getAll().size());
    }
}
