package com.lorrofen.ecarelink.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

/**
 * FTPUploader against a real FTP server on loopback, on a port other than 21: it connects to the
 * port it is given, makes the remote folders, uploads bytes and a file, and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class FTPUploaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private File home;
	private int port;
	private UserManager users;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("ftphome");
		// Port 0 lets the system choose a port; the socket is closed before the FTP server binds
		// the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("photo");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission is this user's only authority, and it is what lets uploads be stored.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void uploadsIntoNewRemoteFolders() throws Exception {
		byte[] photo = new byte[70000];
		// Fills the array with a repeating pattern rather than zeros, so a dropped or reordered
		// block shows up in the byte comparison.
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) (i * 31);
		}
		File local = tmp.newFile("report.txt");
		Files.write(local.toPath(), "line one\nline two\n".getBytes("UTF-8"));

		// The two-level remote folder does not exist yet, so the uploader has to create both
		// levels before storing.
		FTPUploader uploader = new FTPUploader("127.0.0.1", port, "photo", "secret", "eCareLink/photos", false);
		assertTrue(uploader.uploadFile(photo, "ecphoto_20240305102030.jpg"));
		assertTrue(uploader.uploadFile(local.getAbsolutePath(), "report.txt"));
		uploader.close();

		// The remote path maps onto the user's home folder on disk.
		File dir = new File(home, "eCareLink/photos");
		assertArrayEquals(photo, Files.readAllBytes(new File(dir, "ecphoto_20240305102030.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(dir, "report.txt").toPath()));
	}

	/** A user without write rights: the server refuses each store, and neither upload is a success. */
	@Test
	public void refusedStoreIsNoSuccess() throws Exception {
		// No authorities are set, so this user lacks WritePermission and the server refuses every
		// store.
		BaseUser reader = new BaseUser();
		reader.setName("reader");
		reader.setPassword("secret");
		reader.setHomeDirectory(home.getAbsolutePath());
		users.save(reader);

		// An empty remote folder means the uploads target the user's home directly.
		FTPUploader uploader = new FTPUploader("127.0.0.1", port, "reader", "secret", "", false);
		assertFalse(uploader.uploadFile(new byte[] { 1, 2, 3 }, "ecphoto_20240305102030.jpg"));
		assertFalse(uploader.uploadFile(tmp.newFile("report.txt").getAbsolutePath(), "report.txt"));
		uploader.close();
	}
}
