// Stand-in for the SDK's IDebugLink: the debug switch that shows or hides the local video.
package com.baijiayun.livecore.viewmodels.debug;

import io.reactivex.Observable;

public interface IDebugLink {
    Observable<Boolean> getObservableDebugStateUI();
}
