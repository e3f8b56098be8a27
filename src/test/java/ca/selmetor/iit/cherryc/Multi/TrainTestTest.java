package ca.selmetor.iit.cherryc.Multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.selmetor.iit.cherryc.Multi.Commands.Update;

/**
 * TrainTest with each update rule on three word-labelled classes, one fold of three held out
 * (8 train, 4 test), and the batch mode.
 */
public class TrainTestTest
{
	static final String DATA = "POS good:1 great:1\nNEG bad:1 awful:1\nNEU table:1 chair:1\nPOS good:1\n"
			+ "NEG bad:1\nNEU table:1\nPOS great:1\nNEG awful:1\nNEU chair:1\nPOS great:1 good:1\n"
			+ "NEG awful:1 bad:1\nNEU chair:1 table:1\n";

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** Runs TrainTest and returns what it prints to stderr. */
	String trainTest(Update upd) throws Exception
	{
		File fData = m_tmp.newFile("d.txt");
		Files.write(fData.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
		PrintStream psErr = System.err;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		System.setErr(new PrintStream(baos, true, "UTF-8"));
		try {
			Commands.TrainTest(fData.getPath(), upd, 0.1, 10, 0, 3, new File(m_tmp.getRoot(), "m").getPath());
		} finally {
			System.setErr(psErr);
		}
		String sErr = baos.toString("UTF-8");
		assertTrue(sErr.contains("Split into 8 train and 4 test"));
		assertTrue(sErr, sErr.contains("Final accuracy 1.0000"));
		assertTrue(new File(m_tmp.getRoot(), "m.obj").length() > 0);
		return sErr;
	}

	String model() throws Exception
	{
		return new String(Files.readAllBytes(new File(m_tmp.getRoot(), "m").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void passiveAggressiveWritesFeatureLabelWeights() throws Exception
	{
		trainTest(Update.PA);
		assertTrue(model().matches("(?s)(\\w+~(POS|NEG|NEU)\t-?[0-9.E-]+\n)+"));
	}

	@Test
	public void perceptronKeepsTheBestAveragedModel() throws Exception
	{
		String sErr = trainTest(Update.Percep);
		assertTrue(sErr.contains("accuracy 1.0000"));
		assertTrue(model().contains("good~POS\t"));
	}

	@Test
	public void pegasosObjectiveFalls() throws Exception
	{
		String sErr = trainTest(Update.Pegasos);
		String[] rgsObj = sErr.split("obj: ");
		double dFirst = Double.parseDouble(rgsObj[1].split("\\s")[0]);
		double dLast = Double.parseDouble(rgsObj[rgsObj.length - 1].split("\\s")[0]);
		assertTrue(dLast < dFirst);
	}

	@Test
	public void arrayPegasosWritesOneBlockPerLabel() throws Exception
	{
		trainTest(Update.APegasos);
		String[] rgsModel = model().split("\n");
		// 6 words x 3 labels, in index order
		assertTrue(rgsModel.length <= 18);
		assertTrue(rgsModel[rgsModel.length - 1].matches("1[0-7]\t-?[0-9.E-]+"));
	}

	@Test
	public void batchModeRunsEachLine() throws Exception
	{
		File fData = m_tmp.newFile("d.txt");
		Files.write(fData.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
		String sModel = new File(m_tmp.getRoot(), "b").getPath();
		File fBatch = m_tmp.newFile("batch");
		Files.write(fBatch.toPath(), ("% both\nTrainTest " + fData + " PA 0.1 5 0 3 " + sModel + "\nTrainTest " + fData
				+ " APegasos 0.1 5 -1 3 " + sModel + "2\n").getBytes(StandardCharsets.UTF_8));
		PrintStream psErr = System.err;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		System.setErr(new PrintStream(baos, true, "UTF-8"));
		try {
			Program.main(new String[] {"-f", fBatch.getPath()});
		} finally {
			System.setErr(psErr);
		}
		String sErr = baos.toString("UTF-8");
		assertTrue(sErr.contains("Running TrainTest"));
		assertTrue(sErr.contains("Final accuracy 1.0000"));
		// a negative fold trains on everything and leaves no test set
		assertTrue(sErr.contains("Split into 12 train and 0 test"));
		assertEquals(true, new File(sModel + "2.obj").exists());
	}
}
