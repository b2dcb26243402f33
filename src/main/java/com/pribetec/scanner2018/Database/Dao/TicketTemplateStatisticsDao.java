package com.pribetec.scanner2018.Database.Dao;

import android.arch.lifecycle.LiveData;

import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;

import java.util.List;

public interface TicketTemplateStatisticsDao {

    void insert(List<OakTicketTemplateStatisticRow> rows);

    /**
     * The newest rows (highest localId first) of the event and templates, at most count of them.
     */
    LiveData<List<OakTicketTemplateStatisticRow>> getByEventIdAndTemplateIds(int eventId, List<Integer> templateIds, int count);
}
