/*
 * Models a user service that adds a service URL and service account credentials to the shared
 * UserService settings. isSameScope first applies the base check, then requires the other object
 * to be a UmsUserService with no new password and a matching account name and URL. update applies
 * the base merge, then copies each of the three fields that is non-null in the update. normalize
 * trims the URL and rewrites it with FormattingUtils.getUrlFromHostname. clone relies on
 * UserService.clone, which gives the copy its own allowedUrls set.
 */
package com.ralravia.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.FormattingUtils;

import java.net.URISyntaxException;

public class UmsUserService extends UserService{
	
	private String url;
	private String serviceAccountName;
	private String serviceAccountPassword;

	@Override
	@JsonIgnore
	public boolean isSameScope(UserService userService) {
		if(!super.isSameScope(userService)){
			return false;
		}
		
		if(!(userService instanceof UmsUserService)){
			return false;
		}
		
		// Password update always means not same scope
		if(((UmsUserService) userService).getServiceAccountPassword() != null){
			return false;
		}
		
		// A null name on this object matches any name in the other; for example, this name "svc"
		// against "svc2" returns false, but a null name here against "svc2" passes.
		if(serviceAccountName != null && !serviceAccountName.equals(((UmsUserService) userService).getServiceAccountName())){
			return false;
		}
		
		UmsUserService umsUserService = (UmsUserService) userService;
		// As with the account name, a null url here accepts any url in the other object.
		if(url != null && !url.equals(umsUserService.getUrl())){
			return false;
		}
		
		return true;
	}
	
	@Override
	public void update(UserService userServiceUpdate){
		super.update(userServiceUpdate);
		
		// The cast throws ClassCastException unless the argument is a UmsUserService. The url,
		// account name and password are copied when set.
		if(((UmsUserService) userServiceUpdate).getUrl() != null){
			setUrl(((UmsUserService) userServiceUpdate).getUrl());
		}
		
		if(((UmsUserService) userServiceUpdate).getServiceAccountName() != null){
			setServiceAccountName(((UmsUserService) userServiceUpdate).getServiceAccountName());
		}
		
		if(((UmsUserService) userServiceUpdate).getServiceAccountPassword() != null){
			setServiceAccountPassword(((UmsUserService) userServiceUpdate).getServiceAccountPassword());
		}
	}
	
	@Override
	public UmsUserService clone(){
		// UserService.clone gives the copy a new allowedUrls set, so adding to the copy's set
		// leaves this object's set unchanged.
		return (UmsUserService) super.clone();
	}
	
	@Override
	public void normalize(){
		super.normalize();
		
		if(url != null){
			url = url.trim();
			try{
				// If this throws, the assignment is skipped and url keeps its trimmed value.
				url = FormattingUtils.getUrlFromHostname(url);
			}catch(URISyntaxException e){
				// ignore
			}
		}
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getServiceAccountName() {
		return serviceAccountName;
	}
	public void setServiceAccountName(String serviceAccountName) {
		this.serviceAccountName = serviceAccountName;
	}
	public String getServiceAccountPassword() {
		return serviceAccountPassword;
	}
	public void setServiceAccountPassword(String serviceAccountPassword) {
		this.serviceAccountPassword = serviceAccountPassword;
	}	
}
