/*
 * Callbacks through which fetch and sync tasks report their outcome.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

public interface InappListener {

	void onMessageSynced(InappMessage message, boolean terminate);

	void onMessagesFetched(List<InappMessage> mList, boolean success);

}
