package com.ralravia.automate.utils.models.api.thirdparty;

public class ThirdPartyRestException {
}
