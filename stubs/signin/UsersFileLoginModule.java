/*
 * Stand-in for a sign-in service (not a real credential store): a JAAS
 * LoginModule that checks a user name and password against a small users
 * file, a properties file of "name=password" lines whose path is the system
 * property signin.UsersFileLoginModule.users. On success the Subject gets a
 * UserPrincipal for the name. ExtendedMBeanServerImpl.login() reaches it.
 */
package signin;

import com.sun.security.auth.UserPrincipal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class UsersFileLoginModule
	implements LoginModule
{
	public static final String CLASS = UsersFileLoginModule.class.getName();

	private Subject m_subject;

	private CallbackHandler m_handler;

	private UserPrincipal m_user;

	public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
		m_subject = subject;
		m_handler = handler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("User name");
		PasswordCallback password = new PasswordCallback("Password", false);
		Properties users = new Properties();
		String file = System.getProperty(CLASS + ".users");
		try (InputStream in = new FileInputStream(String.valueOf(file))) {
			m_handler.handle(new Callback[] {name, password});
			users.load(in);
		} catch (IOException | UnsupportedCallbackException e) {
			throw new LoginException("Cannot check the login against users file " + file + ": " + e);
		}
		if (!new String(password.getPassword()).equals(users.getProperty(name.getName()))) {
			throw new FailedLoginException("Wrong user name or password");
		}
		m_user = new UserPrincipal(name.getName());
		return true;
	}

	public boolean commit() {
		m_subject.getPrincipals().add(m_user);
		return true;
	}

	public boolean abort() {
		m_user = null;
		return true;
	}

	public boolean logout() {
		m_subject.getPrincipals().remove(m_user);
		return true;
	}
}
