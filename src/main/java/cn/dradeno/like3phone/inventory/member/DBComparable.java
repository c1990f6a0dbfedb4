/*
 * Declares a compare key, a deleted flag, and the DBOperations to insert new or update an existing
 * T.
 */
package cn.dradeno.like3phone.inventory.member;

import cn.dradeno.messaging.sync.DBOperation;

import java.util.List;

public interface DBComparable<T> {

    String compareKey();

    boolean isDeleted();

    DBOperation createNew();

    List<DBOperation> updateExist(T one);
}
