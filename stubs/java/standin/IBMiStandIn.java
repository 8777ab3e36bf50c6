/*
 * Stand-in for the IBM i host: starts the stand-in's servers on this machine for one system folder
 * (<ibmi.standin.dir>/<system>, see com.ibm.as400.access.AS400). Now the host's FTP server: Apache
 * FtpServer on port ibmi.standin.ftp.port (default 21) serving the system's folder as the host's IFS
 * (/qsys.lib/sagapdf.lib/f1.file is QSYS.LIB/SAGAPDF.LIB/F1.FILE; names case-insensitive), signing on
 * against the system's users.txt.
 *   java -cp <classpath> standin.IBMiStandIn [system]     (system defaults to ibmi.standin.system, else localhost)
 */
package standin;

import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.ibm.as400.access.AS400;

public class IBMiStandIn {

	public static void main(String[] args) throws Exception {
		String system = args.length > 0 ? args[0] : System.getProperty("ibmi.standin.system", "localhost");
		startFtp(system, Integer.getInteger("ibmi.standin.ftp.port", 21));
		IntViewHost.start(system);
	}

	/** Starts the host's FTP server for the system on the port. */
	public static FtpServer startFtp(String system, int port) throws FtpException {
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setPort(port);
		f.addListener("default", l.createListener());
		NativeFileSystemFactory fs = new NativeFileSystemFactory();
		fs.setCaseInsensitive(true);
		f.setFileSystem(fs);
		f.setUserManager(new HostUsers(system));
		FtpServer s = f.createServer();
		s.start();
		return s;
	}

	/** The FTP users: the system's users, signed on through the stand-in's AS400. */
	private static final class HostUsers implements UserManager {
		private final String system;

		HostUsers(String system) {
			this.system = system;
		}

		@Override
		public User getUserByName(String name) {
			BaseUser u = new BaseUser();
			u.setName(name);
			u.setHomeDirectory(System.getProperty("ibmi.standin.dir", System.getProperty("user.home") + "/ibmi-standin") + "/"
					+ system.toLowerCase());
			// Every user may write anywhere in the system's folder here; the host checks each
			// object's authority for the signed-on profile.
			u.setAuthorities(List.<Authority>of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
			return u;
		}

		@Override
		public User authenticate(Authentication a) throws AuthenticationFailedException {
			if (a instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) a;
				try {
					new AS400(system).authenticate(up.getUsername(), up.getPassword());
					return getUserByName(up.getUsername());
				} catch (Exception e) {
					throw new AuthenticationFailedException(e.getMessage(), e);
				}
			}
			throw new AuthenticationFailedException("Sign-on needs user and password.");
		}

		@Override
		public String[] getAllUserNames() {
			return new String[0];
		}

		@Override
		public void delete(String name) {
		}

		@Override
		public void save(User user) {
		}

		@Override
		public boolean doesExist(String name) {
			return true;
		}

		@Override
		public String getAdminName() {
			return "QSECOFR";
		}

		@Override
		public boolean isAdmin(String name) {
			return false;
		}
	}
}
