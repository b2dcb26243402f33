package com.pribetec.scanner2018.ViewModels;

import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.pribetec.scanner2018.Database.AppDatabase;
import com.pribetec.scanner2018.Entities.OakEvent;
import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;
import com.pribetec.scanner2018.TicketScannerApplication;

import java.util.List;

/**
 * Holds three queries over one event's tickets, each limited to the given template ids, built once
 * in the constructor and kept for the model's life.
 */
public class ScanTotalViewModel extends AndroidViewModel {

    private AppDatabase appDataBase;
    private final LiveData<Integer> totalTickets;
    private final LiveData<Integer> totalUsedTickets;
    private final LiveData<List<OakTicketTemplateStatisticRow>> statisticRows;

    /**
     * The event and template list are read only here, so a change to either needs a new instance;
     * because the constructor takes more than an Application, creating it needs a custom factory.
     */
    public ScanTotalViewModel(TicketScannerApplication application, OakEvent event, List<Integer> validTicketTemplates) {
        super(application);

        appDataBase = application.getDatabase();
        totalTickets = appDataBase.getTicketDao().getTicketCountByEventIdAndValidList(event.getId(), validTicketTemplates);
        // Uses the same event and template filters as the total count, narrowed to the status
        // string "used".
        totalUsedTickets = appDataBase.getTicketDao().getTicketCountByEventIdAndValidListAndStatus(event.getId(), validTicketTemplates, "used");
        // The list size is passed alongside the list itself, so with templates [4, 7, 9] the call
        // receives 3.
        statisticRows = appDataBase.getTicketTemplateStatisticsDao().getByEventIdAndTemplateIds(event.getId(), validTicketTemplates, validTicketTemplates.size());
    }

    public LiveData<Integer> getTotal() {
        return totalTickets;
    }
    public LiveData<Integer> getUsed() {
        return totalUsedTickets;
    }
    /**
     * Returns the same LiveData instance on every call, so all observers share one query.
     */
    public LiveData<List<OakTicketTemplateStatisticRow>> getStatistics() { return statisticRows; }

}
