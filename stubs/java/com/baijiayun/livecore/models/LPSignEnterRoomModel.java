// Stand-in for the SDK's LPSignEnterRoomModel: enter a room by roomId with a signed user.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.LPUserModel;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LPSignEnterRoomModel implements Serializable {
    public long roomId;
    /** Written as JSON, so the user model need not be Serializable itself. */
    public transient LPUserModel user;
    public String sign;

    public LPSignEnterRoomModel(long roomId, LPUserModel user, String sign) {
        this.roomId = roomId;
        this.user = user;
        this.sign = sign;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(user == null ? null : new Gson().toJson(user));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        user = json == null ? null : new Gson().fromJson(json, LPUserModel.class);
    }
}
