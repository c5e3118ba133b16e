/*
 * Names the two remote command kinds; toString gives "deploy" or "remove", which EccRemoteCommand
 * uses in its log file name.
 */
package com.ralravia.automate.utils.ecc.internal;

public enum EccRemoteCommandType {
    DEPLOYING_AGENT{
        @Override
        public String toString(){
            return "deploy";
        }
    },
    REMOVING_AGENT {
        @Override
        public String toString(){
            return "remove";
        }
    };
}
