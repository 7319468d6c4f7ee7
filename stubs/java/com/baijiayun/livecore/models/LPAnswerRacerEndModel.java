// Stand-in for the SDK's LPAnswerRacerEndModel: the end of a race to answer, with its winner.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.LPUserModel;
import com.google.gson.Gson;

public class LPAnswerRacerEndModel {
    public LPUserModel winner;
    public boolean isRevoke;

    public LPAnswerRacerEndModel() {
    }

    /** Copies deeply, so a caller may change the copy's winner without touching the original. */
    public LPAnswerRacerEndModel(LPAnswerRacerEndModel other) {
        Gson gson = new Gson();
        winner = other.winner == null ? null : gson.fromJson(gson.toJson(other.winner), LPUserModel.class);
        isRevoke = other.isRevoke;
    }
}
