package app.cloud.graphics;

public abstract class FourCc {
  /**
   * Packs little-endian 'D','X',c0,c1. For example, ('T','1') gives the bytes "DXT1".
   */
  public static int fourCc(char numeral0, char numeral1) {
    return ('X' << 8  |
        'D'            |      // 'D', 'X' as the first two bytes
        numeral0 << 16  |
        numeral1 << 24); // the given characters as the last two bytes
  }

  public static final int
      FOURCC_T1 = fourCc('T', '1'),   // DXT1
      FOURCC_T2 = fourCc('T', '2'),   // DXT2
      FOURCC_T3 = fourCc('T', '3'),   // DXT3
      FOURCC_T4 = fourCc('T', '4'),   // DXT4
      FOURCC_T5 = fourCc('T', '5'),   // DXT5
      FOURCC_10 = fourCc('1', '0');   // DX10
}
