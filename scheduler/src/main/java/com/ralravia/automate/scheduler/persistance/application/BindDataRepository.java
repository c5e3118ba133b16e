/*
 * Annotation that binds a DataRepository as an "id" column and a "repository" JSON column. The
 * JSON comes from a clone with id, usable space and status cleared. Any Azure storage account key
 * in it is replaced by its encrypted form, or by null when the key is blank; an encryption failure
 * throws and stops the bind.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.dataset.AzureStorageAccount;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

/**
 * Simple annotation to bind properties of a data repository to a query
 */
@SqlStatementCustomizingAnnotation(BindDataRepository.DataRepositoryBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindDataRepository {
    /**
     * Factory that Jdbi locates through the annotation; its customizer ignores the reflection
     * arguments and expects a DataRepository.
     */
    class DataRepositoryBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DataRepositoryBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                DataRepository arg = (DataRepository) obj;
                q.bind("id", arg.getId());

                DataRepository copyRepository = arg.clone();
                copyRepository.setId(null);
                // Usable space and status are not part of the stored JSON.
                copyRepository.setUsableSpace(null);
                copyRepository.setStatus(null);

                // The account is read from the clone, and its key is set on that same object
                // before the clone is serialized.
                AzureStorageAccount azureStorageAccount = copyRepository.getAzureStorageAccount();
                if (azureStorageAccount != null) {
                    String accountKey = azureStorageAccount.getAccountKey();
                    String encryptedAccountKey = null;
                    // Null, empty or whitespace-only keys are not encrypted: a key of "   " trims
                    // to "" and is stored as null, while any other key is encrypted.
                    if (accountKey != null && !accountKey.trim().equals("")) {
                        try {
                            encryptedAccountKey = SchedulerApplication.getInstance().getEncryptor().encrypt(accountKey);
                        } catch (IOException e) {
                            LOGGER.error("Cannot encrypt Azure storage account accountKey for: "  + copyRepository.getName(), e);
                            throw new UncheckedIOException("Cannot encrypt Azure storage account accountKey for: " + copyRepository.getName(), e);
                        }
                    }
                    azureStorageAccount.setAccountKey(encryptedAccountKey);
                }

                // The JSON holds no plain account key; it is either encrypted or null.
                q.bind("repository", SerializationUtils.toDbJson(copyRepository));
            };
        }
    }
}
