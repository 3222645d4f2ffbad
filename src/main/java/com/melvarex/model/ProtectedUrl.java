/*
 * Pairs a base URL with the protection algorithm that applies to it. The algorithm is chosen by
 * name after construction and stays null until setProtectionAlgorithmByName runs.
 */
package com.melvarex.model;

import android.text.TextUtils;

public class ProtectedUrl
{
    public enum AlgoType
    {
        MC_1,
        MC_2,
        NONE;

        /**
         * Maps MC_1 to "MC_V1", MC_2 to "MC_V2" and NONE to null.
         */
        public static String getName(AlgoType algoType)
        {
            switch (algoType)
            {
                case MC_1:
                {
                    return "MC_V1";
                }

                case MC_2:
                {
                    return "MC_V2";
                }

                default:
                {
                    return null;
                }
            }
        }
    }



    private String baseURL;
    private AlgoType protectionAlgorithm;

    public ProtectedUrl(String baseURL)
    {
        this.baseURL = baseURL;
    }

    public String getBaseURL()
    {
        return this.baseURL;
    }

    public AlgoType getProtectionAlgorithm()
    {
        return this.protectionAlgorithm;
    }

    public void setProtectionAlgorithmByName(String algoTypeName)
    {
        // Matches against the names from getName, so null or any other string gives NONE.
        if (TextUtils.equals(algoTypeName, AlgoType.getName(AlgoType.MC_1)))
        {
            this.protectionAlgorithm = AlgoType.MC_1;
        }
        else if (TextUtils.equals(algoTypeName, AlgoType.getName(AlgoType.MC_2)))
        {
            this.protectionAlgorithm = AlgoType.MC_2;
        }
        else
        {
            this.protectionAlgorithm = AlgoType.NONE;
        }
    }
}
