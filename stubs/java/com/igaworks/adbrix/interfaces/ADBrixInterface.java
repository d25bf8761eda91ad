// Stand-in for the IGAWorks adbrix SDK's ADBrixInterface (only the cohort the app uses).
package com.igaworks.adbrix.interfaces;

public interface ADBrixInterface {
    enum CohortVariable {
        COHORT_1
    }
}
