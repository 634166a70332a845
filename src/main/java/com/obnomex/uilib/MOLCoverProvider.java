package com.obnomex.uilib;

/**
 * A cover provider of {@link MOLQueCoverFlow} that wants to prepare its cover views (for example
 * load or size them) before the flow positions them in a drawing pass.
 */
public interface MOLCoverProvider {

	void beforeViewLayout(MOLQueCoverFlow coverFlow);
}
