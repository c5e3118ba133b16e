package com.ralravia.automate.utils.ecc.responses.targets;

/**
 * One input of a collection target; no field of it is read.
 */
public class Inputs {
}
