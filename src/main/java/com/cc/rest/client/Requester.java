/*
 * Builds and sends REST calls through a fluent chain: endpoint, path, optional sub-path and path
 * parameter, any number of query parameters, an HTTP method, then one way of reading the response.
 * The step interfaces extend each other, so optional steps can be skipped, but a sub-path cannot
 * follow a path parameter. One RequesterSteps object per chain keeps the growing WebResource and
 * the last ClientResponse, while a single static Jersey Client and the shared ObjectMapper serve
 * all chains. Response readers expect JSON wrapped in an "items", "item" or "value" field, and
 * non-2xx statuses become CCRestException.
 */
package com.cc.rest.client;

import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.JsonMappingException;

public class Requester {

	/**
	 * Created on the first create() call from ClientConfigurator's config; later config changes do
	 * not reach this client.
	 */
	private static Client client;

	public enum ACCEPT_TYPE {
		JSON("application/json"), XML("application/xml");

		private final String contentType;

		private ACCEPT_TYPE(String contentType) {
			this.contentType = contentType;
		}

		public String getContentType() {
			return contentType;
		}
	}

	/**
	 * Each step returns the next interface, so a chain reads e.g.
	 * create().endpoint(url).path(p).pathParam(7).get(JSON).
	 */
	public interface EndpointStep {
		public PathStep endpoint(String endpoint);
	}

	public interface PathStep {
		public SubPathStep path(IREST_PATH path);
	}

	public interface SubPathStep extends PahtParamStep {
		public PahtParamStep subPath(IREST_PATH subPath);
	}

	public interface PahtParamStep extends ParamsStep {
		public ParamsStep pathParam(Object pathParam);
	}

	public interface ParamsStep extends RequestStep {
		public ParamsStep setParam(IPARAM queryParam, Object value);
	}

	public interface RequestStep {
		public ResponseStep get(ACCEPT_TYPE accept);

		public ResponseStep post(Object entity) throws Throwable;

		public ResponseStep post() throws Throwable;

		public ResponseStep put(Object entity) throws Throwable;

		public ResponseStep delete() throws Throwable;
	}

	public interface ResponseStep {
		public <T> List<T> getResponseList(Class<T> listType) throws Throwable;

		public <T> T getResponseObject(Class<T> objectType) throws Throwable;

		public <T> T getResponseObject(Class<T> objectType, boolean notEmbedded) throws Throwable;

		public <T> T getResponseValue(Class<T> valueType) throws Throwable;

		public void prettyPrint() throws Throwable;
	}

	/**
	 * First method to call. Provide endpoint(target) of webService
	 */
	public static EndpointStep create() {
		// The client must exist before path() calls client.resource().
		initClientAndObjectMapper();
		return new RequesterSteps();
	}

	private static void initClientAndObjectMapper() {
		if (client == null) {
			client = Client.create(ClientConfigurator.getClientConfig());
		}
		ObjectMapperProvider.init();
	}

	private static class RequesterSteps implements EndpointStep, PathStep, SubPathStep, PahtParamStep, ParamsStep, ResponseStep {

		/**
		 * Set by the HTTP method step and read by every response method.
		 */
		private ClientResponse clientResponse;
		private String targetEndpoint;
		/**
		 * Rebuilt by each request step, starting from the endpoint in path().
		 */
		private WebResource webResource;

		@Override
		public PathStep endpoint(String endpoint) {
			this.targetEndpoint = endpoint;
			return this;
		}

		// ===========request controls===========

		@Override
		public SubPathStep path(IREST_PATH path) {
			// Starts from the endpoint again, so earlier sub-paths and parameters are not carried
			// over.
			webResource = client.resource(targetEndpoint).path(path.getPath());
			return this;
		}

		@Override
		public ParamsStep setParam(IPARAM queryParam, Object value) {
			String stringValue = null;
			if (value != null) {
				if (value instanceof Date) {
					// Dates use the mapper's own date format, so query values match how dates are
					// written in JSON bodies.
					stringValue = ObjectMapperProvider.objectMapper.getSerializationConfig().getDateFormat().format((Date) value);
				} else {
					stringValue = String.valueOf(value);
				}
			}

			// WebResource.queryParam returns a new resource instead of changing this one, hence
			// the reassignment.
			webResource = webResource.queryParam(queryParam.getStringValue(), stringValue);
			return this;
		}

		@Override
		public PahtParamStep subPath(IREST_PATH subPath) {
			webResource = webResource.path(subPath.getPath());
			return this;
		}

		@Override
		public ResponseStep get(ACCEPT_TYPE accept) {
			System.out.println("======= GET " + webResource);
			// No status check here; the response methods call checkForError() before reading.
			clientResponse = webResource.accept(accept.getContentType()).get(ClientResponse.class);
			return this;
		}

		@Override
		public ParamsStep pathParam(Object pathParam) {
			webResource = webResource.path(String.valueOf(pathParam));
			return this;
		}

		@Override
		public ResponseStep post(Object entity) throws Throwable {
			System.out.println("======= POST " + webResource);
			// The entity is turned into a JSON string with the shared mapper and sent as
			// application/json.
			clientResponse = webResource.type(ACCEPT_TYPE.JSON.getContentType()).post(ClientResponse.class, ObjectMapperProvider.objectMapper.writeValueAsString(entity));
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep post() throws Throwable {
			System.out.println("======= POST " + webResource);
			clientResponse = webResource.post(ClientResponse.class);
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep put(Object entity) throws Throwable {
			System.out.println("======= PUT " + webResource);
			clientResponse = webResource.type(ACCEPT_TYPE.JSON.getContentType()).put(ClientResponse.class, ObjectMapperProvider.objectMapper.writeValueAsString(entity));
			checkForError();
			return this;
		}

		@Override
		public ResponseStep delete() throws Throwable {
			System.out.println("======= DELETE " + webResource);
			clientResponse = webResource.delete(ClientResponse.class);
			checkForError();
			return this;
		}

		// ==========response controls===========

		@Override
		public <T> List<T> getResponseList(Class<T> listType) throws Throwable {

			// Body shape {"items":[...]}; a missing field or {"items":[]} makes get(0) return
			// null, giving an empty list.
			checkForError();
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());
			if (mainNode.path("items").get(0) != null) {
				return ObjectMapperProvider.objectMapper.readValue(mainNode.get("items"), ObjectMapperProvider.objectMapper.getTypeFactory().constructCollectionType(List.class, listType));
			} else
				return new ArrayList<T>();

		}

		/**
		 * Extract single object
		 * 
		 * @param objectType
		 *            - {@link Class} of required object
		 * @return Requested object
		 * @throws Throwable
		 */
		@Override
		public <T> T getResponseObject(Class<T> objectType) throws Throwable {
			checkForError();
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());
			// Only the "item" field is mapped; without it the result is null.
			if (mainNode.get("item") != null) {
				return ObjectMapperProvider.objectMapper.readValue(mainNode.get("item"), objectType);
			}
			return null;
		}

		@Override
		public <T> T getResponseObject(Class<T> objectType, boolean notEmbedded) throws Throwable {
			checkForError();
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());
			// true maps the whole body, e.g. {"id":1} instead of {"item":{"id":1}}.
			if (notEmbedded) {
				return ObjectMapperProvider.objectMapper.readValue(mainNode, objectType);
			} else if (mainNode.get("item") != null) {
				return ObjectMapperProvider.objectMapper.readValue(mainNode.get("item"), objectType);
			} else {
				return null;
			}
		}

		@Override
		public <T> T getResponseValue(Class<T> valueType) throws Throwable {
			checkForError();
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());
			// Reads a bare value from {"value":...}; null when that field is absent.
			if (mainNode.get("value") != null) {
				return ObjectMapperProvider.objectMapper.readValue(mainNode.get("value"), valueType);
			}
			return null;
		}

		@Override
		public void prettyPrint() throws JsonGenerationException, JsonMappingException, IOException {
			// Does not check the status, and reading the entity stream uses up the body for other
			// response methods.
			JsonNode mainNode = ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream());
			System.out.println(ObjectMapperProvider.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mainNode));
		}

		// ============Helpers===============

		private void checkForError() throws Throwable {
			// Any status outside 200–299, e.g. 302 or 404, is treated as failure, and the body is
			// read as a RestError.
			if (clientResponse.getStatus() < 200 || clientResponse.getStatus() > 299) {
				System.out.println("========ERROR JSON=======");
				throw new CCRestException(ObjectMapperProvider.objectMapper.readValue(ObjectMapperProvider.objectMapper.readTree(clientResponse.getEntityInputStream()), RestError.class));
			}
		}
	}
}
