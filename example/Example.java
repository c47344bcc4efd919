/*
 * Configures the connection once, either TLS with a PKCS12 keystore that also serves as truststore
 * or plain HTTP, then sends one request of each kind through a fresh Requester chain. Ann and Bob
 * are posted first because the ids returned for them feed the later get, put and delete calls.
 */
import com.cc.rest.client.ClientConfigurator;
import com.cc.rest.client.ClientConfigurator.SOCKET_PROTOCOL;
import com.cc.rest.client.ClientConfigurator.STORE_TYPE;
import com.cc.rest.client.Requester;
import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;

/**
 * Runs each request of the library once against the back end, or its stand-in in stubs/backend:
 * Example http://localhost:8080
 * Example https://localhost:8081 stubs/backend.p12 changeit backend
 */
public class Example {

	enum PATH implements IREST_PATH {
		USERS, COUNT;

		@Override
		public String getPath() {
			// USERS gives users and COUNT gives count, so the count request asks for users/count.
			return name().toLowerCase();
		}
	}

	enum PARAM implements IPARAM {
		CITY;

		@Override
		public String getStringValue() {
			return name().toLowerCase();
		}
	}

	public static class User {
		public Long id;
		public String name;
		public String city;

		/**
		 * Lets the JSON mapper create a User when it reads a response body.
		 */
		public User() {
		}

		public User(String name, String city) {
			this.name = name;
			this.city = city;
		}

		@Override
		public String toString() {
			return id + " " + name + " (" + city + ")";
		}
	}

	public static void main(String[] args) throws Throwable {
		String endpoint = args[0];
		if (endpoint.startsWith("https")) {
			// args[2] is the password for both the store and the key, and args[3] names the key's
			// alias.
			ClientConfigurator.configure().protocol(SOCKET_PROTOCOL.TLS).keystore(STORE_TYPE.PKCS12, args[1], args[2]).privateKey(args[3], args[2]).useKeystoreAsTruststore().complete();
		} else {
			ClientConfigurator.configure().noSSL();
		}

		// The returned User carries the id the back end assigned, and later requests use it as a
		// path parameter.
		User ann = Requester.create().endpoint(endpoint).path(PATH.USERS).post(new User("Ann", "Oslo")).getResponseObject(User.class);
		User bob = Requester.create().endpoint(endpoint).path(PATH.USERS).post(new User("Bob", "Rome")).getResponseObject(User.class);
		System.out.println("posted: " + ann + ", " + bob);
		System.out.println("in Oslo: " + Requester.create().endpoint(endpoint).path(PATH.USERS).setParam(PARAM.CITY, "Oslo").get(ACCEPT_TYPE.JSON).getResponseList(User.class));
		System.out.println("got: " + Requester.create().endpoint(endpoint).path(PATH.USERS).pathParam(bob.id).get(ACCEPT_TYPE.JSON).getResponseObject(User.class));
		System.out.println("count: " + Requester.create().endpoint(endpoint).path(PATH.USERS).subPath(PATH.COUNT).get(ACCEPT_TYPE.JSON).getResponseValue(Integer.class));
		bob.city = "Oslo";
		System.out.println("put: " + Requester.create().endpoint(endpoint).path(PATH.USERS).pathParam(bob.id).put(bob).getResponseObject(User.class));
		Requester.create().endpoint(endpoint).path(PATH.USERS).pathParam(ann.id).delete();
		System.out.println("deleted: " + ann);
		Requester.create().endpoint(endpoint).path(PATH.USERS).get(ACCEPT_TYPE.JSON).prettyPrint();
		// With BackendStub, an absent body yields an item that holds only its new id.
		System.out.println("posted with no body: " + Requester.create().endpoint(endpoint).path(PATH.USERS).post().getResponseObject(User.class));
		try {
			// BackendStub numbers items from 1, so id 0 is never found and the call throws instead
			// of returning.
			Requester.create().endpoint(endpoint).path(PATH.USERS).pathParam(0).get(ACCEPT_TYPE.JSON).getResponseObject(User.class);
		} catch (CCRestException e) {
			System.out.println("error " + e.getRestError().getStatus() + ": " + e.getMessage());
		}
	}
}
