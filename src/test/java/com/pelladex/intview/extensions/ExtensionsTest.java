package com.pelladex.intview.extensions;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.discover.ExtensionFinder;
import com.pelladex.intview.manager.ExtensionManager;

import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Estensioni: trovate nei jar della cartella extensions, caricate da ExtensionManager quando
 * extension.&lt;nome&gt;=true le attiva, scollegate in una finestra e ricollegate alla chiusura.
 */
class ExtensionsTest {

	/** Estensione dichiarata nel classpath di test (META-INF/services) */
	public static class TestExtension extends GenericExtension {
		public String getName() { return "test"; }
		public String getDescription() { return "Prova"; }
		public Control getVideoControl(Composite father) { return new Label(father, SWT.NONE); }
	}

	/** Estensione dichiarata solo nel jar */
	public static class JarExtension extends TestExtension {
	}

	/**
	 * Writes a jar whose service file lists the given classes, or has no service file when service
	 * is null. There is always an x.txt entry so the jar is never empty.
	 */
	private static void jar(Path p, String service) throws Exception {
		try (JarOutputStream j = new JarOutputStream(new FileOutputStream(p.toFile()))) {
			if (service != null) {
				j.putNextEntry(new ZipEntry("META-INF/services/" + GenericExtension.class.getName()));
				j.write(service.getBytes());
			}
			j.putNextEntry(new ZipEntry("x.txt"));
		}
	}

	@Test
	void findsExtensionJarsForServiceLoader(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("extensions/sub"));
		jar(dir.resolve("extensions/sub/ext.jar"), JarExtension.class.getName() + "\n");
		jar(dir.resolve("extensions/other.jar"), null);
		// A .jar file that is not a zip must be skipped, not stop the search.
		Files.writeString(dir.resolve("extensions/broken.jar"), "no jar");
		URL[] urls = new ExtensionFinder<GenericExtension>().findExtensionsJar(dir.toString(), GenericExtension.class);
		// Subdirectories are searched. Only the jar that declares the service is returned, so
		// other.jar and broken.jar are left out.
		assertArrayEquals(new URL[] { dir.resolve("extensions/sub/ext.jar").toUri().toURL() }, urls);
		List<Class<?>> found = new ArrayList<>();
		// The loader's parent is the test class loader, so the class named in the jar resolves
		// from the test classpath.
		for (GenericExtension g : ServiceLoader.load(GenericExtension.class, new URLClassLoader(urls, getClass().getClassLoader())))
			found.add(g.getClass());
		assertTrue(found.contains(JarExtension.class), found.toString());
		// A missing directory gives an empty array, not null.
		assertEquals(0, new ExtensionFinder<GenericExtension>().findExtensionsJar(dir.resolve("none").toString(), GenericExtension.class).length);
	}

	@Test
	void managerLoadsActiveExtensionAndWindowDetachesIt() throws Exception {
		Properties p = new Properties();
		p.setProperty("sql.type", "mysql");
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		ExtensionManager em = new ExtensionManager(p);
		// The database is created before the first manager initializes its extensions.
		em.openAgent(false).createDataBase();
		em.initExtensions("SYS", "ROSSI", null, null);
		// The extension is on the classpath, but it is not loaded until its property is true.
		assertTrue(em.getExtensions().isEmpty(), "senza extension.test=true non si carica");
		em.close();

		p.setProperty("extension.test", "true");
		em = new ExtensionManager(p);
		em.initExtensions("SYS", "ROSSI", null, null);
		GenericExtension ge = em.getExtension(TestExtension.class);
		assertNotNull(ge);
		assertSame(em.getAgent(), ge.agent);
		assertEquals("ROSSI", ge.asUser);

		Shell shell = new Shell(Display.getDefault());
		CTabFolder tf = new CTabFolder(shell, SWT.NONE);
		CTabItem item = new CTabItem(tf, SWT.NONE);
		Control c = ge.getVideoControl(tf);
		item.setControl(c);
		// Moves the tab's control into a shell of its own; closing that shell puts it back in the
		// same tab.
		new GenericExtensionVideo(ge, item);
		assertFalse(ge.isAttached());
		assertTrue(ge.isActive());
		assertNotSame(shell, c.getShell());
		c.getShell().close();
		assertTrue(ge.isAttached());
		assertFalse(ge.isActive());
		assertSame(c, item.getControl());
		assertSame(tf, c.getParent());
		shell.dispose();
		em.close();
	}
}
