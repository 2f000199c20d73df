/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Runs work in a transaction of the repository. */
public interface ITransactionService {
    <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;
}
