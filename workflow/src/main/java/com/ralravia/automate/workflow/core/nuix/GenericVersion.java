package com.ralravia.automate.workflow.core.nuix;

import java.util.stream.Stream;

/**
 * Class representing a version.
 * Compares the versions returning a positive number if the version of the object is higher than the other,
 * zero if they are identical or a negative number if is lower.
 * */
public class GenericVersion implements Comparable<GenericVersion>{
    private String versionText;
    private int[] arr = new int[0];

    public String getVersionText() {
        return this.versionText;
    }

    public String toString(){
        return this.versionText;
    }

    @Override
    public int compareTo(GenericVersion other){
        // The loop runs until both arrays are used up, and the shorter one ranks lower: 1.2 <
        // 1.2.0 < 1.10.
        for(int i = 0; this.arr.length != i || other.arr.length != i; i++){
            if( this.arr.length == i ){
                return -1;
            } else if (other.arr.length == i ){
                return 1;
            } else {
                int result = Integer.compare(this.arr[i], other.arr[i]);
                if( result != 0 ){
                    return result;
                }
            }
        }

        // When the numbers match, the raw text breaks the tie, so "01" and "1" are not treated as
        // equal.
        return this.versionText.compareTo(other.versionText);
    }

    public GenericVersion(String versionStr){
        this.versionText = versionStr;
        try{
            this.arr = Stream.of(versionStr.split("\\.")).mapToInt(Integer::parseInt).toArray();
        } catch(NumberFormatException e){
            //  If the version is not numeric assume it is the maximum possible
            this.arr = new int[1];
            this.arr[0] = Integer.MAX_VALUE;
        }
    }
}
