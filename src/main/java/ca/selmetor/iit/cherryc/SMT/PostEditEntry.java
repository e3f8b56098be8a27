package ca.selmetor.iit.cherryc.SMT;

/**
 * Class to represent one round of entry in the post-edit corpus
 */
public class PostEditEntry {
  String id;
  String domain;
  String srcLang;
  String rtaFile;
  String nrcFile;
  String src;
  String portageTgt;
  String revTgt;

  /**
   * Expects one tab-separated line with at least eight fields in this fixed order; fewer throws
   * ArrayIndexOutOfBoundsException.
   */
  public PostEditEntry(String sLine) {
    String[] rgsToks = sLine.split("\t");
    id = rgsToks[0];
    domain = rgsToks[1];
    srcLang = rgsToks[2];
    rtaFile = rgsToks[3];
    nrcFile = rgsToks[4];
    src = rgsToks[5];
    portageTgt = rgsToks[6];
    revTgt = rgsToks[7];
  }
}
