package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOperationTest {

	@Test
	public void revertKeepsFilesTheMoveNeverWrote() throws Exception {
		File base = Files.createTempDirectory("fo").toFile();
		File src = new File(base, "src");
		File dest = new File(base, "dest");
		assertTrue(src.mkdir() && dest.mkdir());
		assertTrue(FileUtils.writeText(new File(src, "a.txt"), "new"));
		File old = new File(dest, "a.txt");
		assertTrue(FileUtils.writeText(old, "old"));
		// The user cancels with revert as soon as copying begins, before a.txt is copied.
		FileOperation op = new FileOperation(src, dest, FileOperation.FileOp.MOVE) {
			@Override
			protected synchronized void setState(OperationState st) {
				super.setState(st);
				if (st == OperationState.COPY) cancel(true);
			}
		};
		assertTrue(op.prepare());
		op.execute();
		assertEquals(FileOperation.OperationState.CANCELED, op.getState());
		assertTrue(old.exists());
	}
}
