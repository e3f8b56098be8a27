package ca.selmetor.iit.cherryc.Multi;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Multi.Commands.Update;

/**
 * TrainTest with each update rule on three word-labelled classes, one fold of three held out
 * (8 train, 4 test), and the batch mode.
 */
public class TrainTestTest extends JobTestBase
{
	/**
	 * There are twelve lines, four per class, each holding a label and then feature:value pairs.
	 */
	static final String DATA = "POS good:1 great:1\nNEG bad:1 awful:1\nNEU table:1 chair:1\nPOS good:1\n"
			+ "NEG bad:1\nNEU table:1\nPOS great:1\nNEG awful:1\nNEU chair:1\nPOS great:1 good:1\n"
			+ "NEG awful:1 bad:1\nNEU chair:1 table:1\n";

	/** Runs TrainTest, checks the split, the test accuracy and the saved decoder, and returns the model file. */
	String trainTest(Update upd) throws Exception
	{
		String sData = f("d.txt", DATA);
		// Fold 0 of 3 holds out a third of the twelve lines: 8 train, 4 test.
		out(() -> Commands.TrainTest(sData, upd, 0.1, 10, 0, 3, path("m")));
		assertTrue(m_sErr.contains("Split into 8 train and 4 test"));
		assertTrue(m_sErr, m_sErr.contains("Final accuracy 1.0000"));
		// The decoder object is saved next to the model, as m.obj.
		assertTrue(new File(path("m.obj")).length() > 0);
		return read(path("m"));
	}

	@Test
	public void passiveAggressiveWritesFeatureLabelWeights() throws Exception
	{
		// Every model line has the form word~LABEL, a tab, then a weight.
		assertTrue(trainTest(Update.PA).matches("(?s)(\\w+~(POS|NEG|NEU)\t-?[0-9.E-]+\n)+"));
	}

	@Test
	public void perceptronKeepsTheBestAveragedModel() throws Exception
	{
		assertTrue(trainTest(Update.Percep).contains("good~POS\t"));
		assertTrue(m_sErr.contains("accuracy 1.0000"));
	}

	@Test
	public void pegasosObjectiveFalls() throws Exception
	{
		trainTest(Update.Pegasos);
		String[] rgsObj = m_sErr.split("obj: ");
		// The value after the first "obj: " is the first objective, and the value after the last
		// one is the final objective.
		double dFirst = Double.parseDouble(rgsObj[1].split("\\s")[0]);
		double dLast = Double.parseDouble(rgsObj[rgsObj.length - 1].split("\\s")[0]);
		assertTrue(dLast < dFirst);
	}

	@Test
	public void arrayPegasosWritesOneBlockPerLabel() throws Exception
	{
		// 6 words x 3 labels, in index order
		String[] rgsModel = trainTest(Update.APegasos).split("\n");
		// Lines are written in index order, so the last line has the highest index. That index
		// must fall in 10..17 of the 18 slots.
		assertTrue(rgsModel.length <= 18);
		assertTrue(rgsModel[rgsModel.length - 1].matches("1[0-7]\t-?[0-9.E-]+"));
	}

	@Test
	public void batchModeRunsEachLine() throws Exception
	{
		String sData = f("d.txt", DATA), sModel = path("b");
		// The second run uses fold -1 and writes its model to sModel + "2".
		String sBatch = f("batch", "% both\nTrainTest " + sData + " PA 0.1 5 0 3 " + sModel + "\nTrainTest "
				+ sData + " APegasos 0.1 5 -1 3 " + sModel + "2\n");
		out(() -> Program.main(new String[] {"-f", sBatch}));
		assertTrue(m_sErr.contains("Running TrainTest"));
		assertTrue(m_sErr.contains("Final accuracy 1.0000"));
		// a negative fold trains on everything and leaves no test set
		assertTrue(m_sErr.contains("Split into 12 train and 0 test"));
		assertTrue(new File(sModel + "2.obj").exists());
	}
}
