package com.ralravia.automate.utils.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.ralravia.automate.utils.models.api.thirdparty.DerbyControlService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.DummyUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.EccService;
import com.ralravia.automate.utils.models.api.thirdparty.EccUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchService;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.GraphService;
import com.ralravia.automate.utils.models.api.thirdparty.GraphUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.InvestigateService;
import com.ralravia.automate.utils.models.api.thirdparty.JwtTokenUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.LinkService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewDownloadUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewService;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.SemanticService;
import com.ralravia.automate.utils.models.api.thirdparty.SemanticUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.UserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.VaultService;
import com.ralravia.automate.utils.models.api.thirdparty.VaultUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneService;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneUserCredential;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphIdentitySet;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphIdentitySetDeserializer;

import java.lang.reflect.Type;

public class SerializationUtils
{
	/**
	 * Shared Gson instance that writes null fields; used by toJson and all fromJson overloads.
	 */
	public static Gson gsonWithNulls = initializeGson()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.serializeNulls()
			.create();
	
	/**
	 * Same configuration but null fields are omitted; used for database JSON so stored documents
	 * stay compact.
	 */
	public static Gson gsonWithoutNulls = initializeGson()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.create();

	/**
	 * Both Gson instances start from this builder so they agree on polymorphic types and custom
	 * adapters and differ only in null handling.
	 */
	private static GsonBuilder initializeGson() {
		// Every ThirdPartyService subtype that may be serialized must be registered here, or it
		// cannot be written or read back polymorphically through the base type.
		RuntimeTypeAdapterFactory<ThirdPartyService> thirdPartyServiceAdapterFactory = RuntimeTypeAdapterFactory.of(ThirdPartyService.class)
		.registerSubtype(PurviewService.class)
		.registerSubtype(RelativityService.class)
    	.registerSubtype(DiscoverService.class)
    	.registerSubtype(ElasticsearchService.class)
    	.registerSubtype(NlpService.class)
    	.registerSubtype(EccService.class)
    	.registerSubtype(VaultService.class)
    	.registerSubtype(VeritoneService.class)
    	.registerSubtype(DerbyControlService.class)
    	.registerSubtype(GraphService.class)
    	.registerSubtype(SemanticService.class)
    	.registerSubtype(GenAiService.class)
    	.registerSubtype(InvestigateService.class)
    	.registerSubtype(SmtpService.class)
    	.registerSubtype(LinkService.class)
		.recognizeSubtypes();

		// Credentials need their own factory because they are stored under the UserCredential base
		// type; new credential classes must be added to this list.
		RuntimeTypeAdapterFactory<UserCredential> thirdPartyServiceUserCredentialAdapterFactory = RuntimeTypeAdapterFactory.of(UserCredential.class)
		.registerSubtype(ThirdPartyUserCredential.class)
		.registerSubtype(PurviewUserCredential.class)
		.registerSubtype(PurviewDownloadUserCredential.class)
    	.registerSubtype(RelativityUserCredential.class)
    	.registerSubtype(DiscoverUserCredential.class)
    	.registerSubtype(ElasticsearchUserCredential.class)
    	.registerSubtype(NlpUserCredential.class)
    	.registerSubtype(EccUserCredential.class)
    	.registerSubtype(VaultUserCredential.class)
    	.registerSubtype(VeritoneUserCredential.class)
    	.registerSubtype(JwtTokenUserCredential.class)
		.registerSubtype(GraphUserCredential.class)
	    .registerSubtype(SemanticUserCredential.class)
	    .registerSubtype(GenAiUserCredential.class)
		.registerSubtype(SmtpUserCredential.class)
	    .registerSubtype(DummyUserCredential.class)
		.recognizeSubtypes();
		// Special floating-point values are allowed, so NaN and infinities serialize instead of
		// making Gson throw.
		return new GsonBuilder()
				.serializeSpecialFloatingPointValues()
				.registerTypeAdapter(MicrosoftGraphIdentitySet.class, new MicrosoftGraphIdentitySetDeserializer())
				.registerTypeAdapterFactory(thirdPartyServiceAdapterFactory)
            	.registerTypeAdapterFactory(thirdPartyServiceUserCredentialAdapterFactory);
	}
	
	public static String toJson(Object o, boolean serializeNulls) {
		if (serializeNulls)
			return gsonWithNulls.toJson(o);
		else
			return gsonWithoutNulls.toJson(o);
	}
	
	/**
	 * Serialize this object to JSON, with null values.
	 * @param o Object to be serialized.
	 * @return JSON String.
	 */
	public static String toJson(Object o) {
		return toJson(o, true);
	}
	
	/**
	 * Passing the type explicitly makes Gson use the declared type's adapter instead of the
	 * runtime class of the object.
	 */
	public static String toDbJson(Object o, Type typeOfSrc) {
		return gsonWithoutNulls.toJson(o, typeOfSrc);
	}
	
	/**
	 * Serialize this object to JSON, without null values for database storage.
	 * @param o Object to be serialized.
	 * @return JSON String.
	 */
	public static String toDbJson(Object o) {
		return toJson(o, false);
	}
	
	/**
	 * Get object from database JSON.
	 * @param <T> target type.
	 * @param json serialized object.
	 * @param type target object type
	 * @return deserialized object.
	 */
	public static <T> T fromDbJson(String json, Type type) {
		return gsonWithoutNulls.fromJson(json, type);
	}
	
	/**
	 * Get object from JSON.
	 * @param <T> target type.
	 * @param json serialized object.
	 * @param type target object type
	 * @return deserialized object.
	 */
	public static <T> T fromJson(String json, Type type) {
		return gsonWithNulls.fromJson(json, type);
	}
	
	/**
	 * Get object from JSON.
	 * @param <T> target type.
	 * @param json serialized object.
	 * @param classOfT target object class.
	 * @return deserialized object.
	 * @throws JsonSyntaxException if the JSON is malformed.
	 */
	public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
		return gsonWithNulls.fromJson(json, classOfT);
	}
	
	/**
	 * Get object from JsonObject.
	 * @param <T> target type.
	 * @param jsonObject serialized object.
	 * @param classOfT target object class.
	 * @return deserialized object.
	 * @throws JsonSyntaxException if the JSON does not match the target class.
	 */
	public static <T> T fromJson(JsonObject jsonObject, Class<T> classOfT) throws JsonSyntaxException {
		return gsonWithNulls.fromJson(jsonObject, classOfT);
	}
	
	/**
	 * Get object from JSON.
	 * @param <T> target type.
	 * @param json serialized object.
	 * @return deserialized object.
	 * @throws JsonSyntaxException if the JSON is malformed.
	 */
	public static <T> T fromJson(String json) throws JsonSyntaxException {
		// T is erased at runtime, so the token gives no concrete class and Gson falls back to
		// generic maps, lists, strings and numbers; LONG_OR_DOUBLE makes integral numbers come
		// back as Long.
		return gsonWithNulls.fromJson(json, new TypeToken<T>() {}.getType());
	}
	
	/**
	 * Get String value for an Enum.
	 * @param value Enum value.
	 * @return String representation of Enum value. Without quotes.
	 */
	public static String enumToJsonString(Enum<?> value) {
		// Enums serialize as a quoted JSON string, so the first and last characters are removed,
		// e.g. "\"ENGINE\"" becomes "ENGINE".
		String serializedValue = toJson(value);
		return serializedValue.substring(1, serializedValue.length() - 1);
	}
}
