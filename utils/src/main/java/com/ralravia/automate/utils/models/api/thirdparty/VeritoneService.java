/*
 * Configures one kind of third-party service: its URL, the limit on parallel job submissions, an
 * output-writer engine, and lists of translation and transcription engines. isValid checks a full
 * definition on create, and on edit it checks only the fields supplied. update copies the supplied
 * non-URL fields onto a stored instance, while updateUserCredentialSensitiveFields applies the URL
 * and reports whether the change makes the stored credential stale. normalize tidies the URL and
 * each engine in place, and both clone paths give the copy its own engine lists.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneEngine;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneTranscriptionEngine;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneTranslationEngine;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.Response;

public class VeritoneService extends ThirdPartyService {
    /**
     * The URL is applied only through updateUserCredentialSensitiveFields, so a change to it can
     * mark the credential stale.
     */
    @Schema(description = "URL", example = "http://10.30.48.10:9000")
    private String url;
    @Schema(description = "Parallel Job Submissions", example = "64")
    private Integer parallelJobSubmissions;
    @Schema(description = "Output Writer Engine")
    private VeritoneEngine owEngine;
    @Schema(description = "Translation Engines")
    private List<VeritoneTranslationEngine> translationEngines;
    @Schema(description = "Transcription Engines")
    private List<VeritoneTranscriptionEngine> transcriptionEngines;

    @Override
    public void isValid(boolean edit) throws ResponseException{
        // The base checks run first, so its errors take priority over the checks in this class.
        super.isValid(edit);

        // On create the URL is required. On edit it is checked only when supplied, so a blank
        // value on edit is still rejected.
        if(!edit || url != null) {
            // The helper's result replaces the field, so a URL that passes is stored in the form
            // it returns. A null result is rejected as missing.
            url = FormattingUtils.getNonEmptyTrimmedText(url);
            if(url == null){
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("UrlMissing"), Response.Status.BAD_REQUEST));
            }
        }

        // On create a null value is rejected. In either mode any supplied value below 1 is
        // rejected. Example: 0 fails, while null on edit passes and keeps the stored value through
        // update.
        if((!edit && parallelJobSubmissions == null) || (parallelJobSubmissions != null && parallelJobSubmissions < 1)){
            throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("InvalidParallelJobSubmissions"), Response.Status.BAD_REQUEST));
        }

        // The output-writer engine is required on create, and is validated whenever it is present.
        if(!edit || owEngine != null){
            if(owEngine == null){
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("OwEngineMissing"), Response.Status.BAD_REQUEST));
            }else if(!owEngine.isValid()){
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("InvalidEngine"), Response.Status.BAD_REQUEST));
            }
        }

        // Engine lists are optional in both modes, and an empty list passes. Each element is
        // validated, and the first invalid one throws.
        if(translationEngines != null){
            for(VeritoneEngine veritoneEngine : translationEngines){
                if(!veritoneEngine.isValid()){
                    throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("InvalidVeritoneTranslationEngines"), Response.Status.BAD_REQUEST));
                }
            }
        }

        if(transcriptionEngines != null){
            for(VeritoneEngine veritoneEngine : transcriptionEngines){
                if(!veritoneEngine.isValid()){
                    throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("InvalidVeritoneTranscriptionEngines"), Response.Status.BAD_REQUEST));
                }
            }
        }
    }

    @Override
    public void update(ThirdPartyService thirdPartyService){
        super.update(thirdPartyService);

        // The argument must be an instance of this class, or the cast throws ClassCastException.
        VeritoneService veritoneService = (VeritoneService)thirdPartyService;

        // Only non-null fields overwrite the stored ones, so an edit can send a subset. Lists are
        // taken by reference, not copied. The URL is handled in
        // updateUserCredentialSensitiveFields instead.
        if(veritoneService.getParallelJobSubmissions() != null){
            this.setParallelJobSubmissions(veritoneService.getParallelJobSubmissions());
        }

        if(veritoneService.getOwEngine() != null){
            this.setOwEngine(veritoneService.getOwEngine());
        }

        if(veritoneService.getTranslationEngines() != null){
            this.setTranslationEngines(veritoneService.getTranslationEngines());
        }

        if(veritoneService.getTranscriptionEngines() != null){
            this.setTranscriptionEngines(veritoneService.getTranscriptionEngines());
        }
    }

    @Override
    public boolean updateUserCredentialSensitiveFields(ThirdPartyService thirdPartyService){
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields(thirdPartyService);

        VeritoneService veritoneService = (VeritoneService)thirdPartyService;

        if(veritoneService.getUrl() != null){
            userCredentialStale = userCredentialStale || !veritoneService.getUrl().equals(this.url);

            this.setUrl(veritoneService.getUrl());
        }

        return userCredentialStale;
    }

    @Override
    public void normalize(){
        if(url != null){
            url = url.trim();

            //Try to normalize URL
            try{
                // When the helper throws URISyntaxException, the trimmed URL is kept as it is.
                url = FormattingUtils.getUrlFromHostname(url);
            }catch(URISyntaxException e){

            }
        }

        // Each engine is normalized in place, including engines shared with a clone.
        if(owEngine != null){
            owEngine.normalize();
        }

        if(translationEngines != null){
            for(VeritoneEngine veritoneEngine : translationEngines){
                veritoneEngine.normalize();
            }
        }

        if(transcriptionEngines != null){
            for(VeritoneEngine veritoneEngine : transcriptionEngines){
                veritoneEngine.normalize();
            }
        }
    }

    @Override
    public ThirdPartyService cloneLimited(){
        // The super call gives a field-by-field copy, then cloneEngines replaces the shared list
        // references.
        VeritoneService clone = (VeritoneService)super.cloneLimited();

        clone.cloneEngines(this);

        return clone;
    }

    @Override
    public ThirdPartyService clone(){
        VeritoneService clone = (VeritoneService)super.clone();

        clone.cloneEngines(this);

        return clone;
    }

    /**
     * Called on the clone with the original as the argument. The clone gets new lists holding the
     * same engine objects, and a null list becomes empty. The output-writer engine stays shared.
     */
    private void cloneEngines(VeritoneService veritoneService){
        this.translationEngines = new ArrayList<>();
        if(veritoneService.getTranslationEngines() != null){
            this.translationEngines.addAll(veritoneService.getTranslationEngines());
        }

        this.transcriptionEngines = new ArrayList<>();
        if(veritoneService.getTranscriptionEngines() != null){
            this.transcriptionEngines.addAll(veritoneService.getTranscriptionEngines());
        }
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new VeritoneUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{veritone_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.VERITONE_SERVICE;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods(){
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove methods.
        return Arrays.asList(ThirdPartyAuthenticationMethod.API_KEY);
    }

    @Override
    public String getPrintableServiceType() {
        return "Veritone";
    }

    /**
     * Gets url
     * @return The url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Gets parallelJobSubmissions
     * @return The parallelJobSubmissions
     */
    public Integer getParallelJobSubmissions() {
        return parallelJobSubmissions;
    }

    /**
     * Gets owEngine
     * @return The owEngine
     */
    public VeritoneEngine getOwEngine() {
        return owEngine;
    }

    /**
     * Gets translationEngines
     * @return The translationEngines
     */
    public List<VeritoneTranslationEngine> getTranslationEngines() {
        return translationEngines;
    }

    /**
     * Gets transcriptionEngines
     * @return The transcriptionEngines
     */
    public List<VeritoneTranscriptionEngine> getTranscriptionEngines() {
        return transcriptionEngines;
    }

    /**
     * Sets url
     * @param url The url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets parallelJobSubmissions
     * @param parallelJobSubmissions The parallelJobSubmissions
     */
    public void setParallelJobSubmissions(Integer parallelJobSubmissions) {
        this.parallelJobSubmissions = parallelJobSubmissions;
    }

    /**
     * Sets owEngine
     * @param owEngine The owEngine
     */
    public void setOwEngine(VeritoneEngine owEngine) {
        this.owEngine = owEngine;
    }

    /**
     * Sets translationEngines
     * @param translationEngines The translationEngines
     */
    public void setTranslationEngines(List<VeritoneTranslationEngine> translationEngines) {
        this.translationEngines = translationEngines;
    }

    /**
     * Sets transcriptionEngines
     * @param transcriptionEngines The transcriptionEngines
     */
    public void setTranscriptionEngines(List<VeritoneTranscriptionEngine> transcriptionEngines) {
        this.transcriptionEngines = transcriptionEngines;
    }
}
