// Stand-in for the SDK's EmojiPresenter: hands the room's emoji list to its EmojiFragment.
package com.baijiayun.livebase.widgets.emoji;

import com.baijiayun.livebase.models.LPExpressionModel;

import java.util.ArrayList;
import java.util.List;

public class EmojiPresenter {
    private final List<LPExpressionModel> expressions;

    public EmojiPresenter(EmojiFragment view, List<LPExpressionModel> expressions) {
        this.expressions = expressions == null ? new ArrayList<>() : new ArrayList<>(expressions);
    }

    public List<LPExpressionModel> getExpressions() {
        return expressions;
    }
}
