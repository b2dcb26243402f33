package com.pribetec.scanner2018.Database.Dao;

import com.pribetec.scanner2018.Entities.OakUser;

public interface UserDao {

    long insert(OakUser user);

    void delete(OakUser user);

    void truncate();

    /**
     * The most recently inserted user, or null when there is none.
     */
    OakUser getFirst();
}
