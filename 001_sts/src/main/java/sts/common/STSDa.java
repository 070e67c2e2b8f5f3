package sts.common;

//---------------------------------------------------------------------------
/**
*  Verification of digital signature using ISO 9796-2 style
*  signature recovery
*/
//---------------------------------------------------------------------------

public class STSDa {

  // Current version
  private static final String version = new String("STS Data Authentication 1.30 14/09/2001");
  public static final int SUPPORTED_ALGORITHM_1 = 1;

  private int[][] mlu;                  // 2 dimensional array of integers to
                                        //   hold the modulus shifted by 0..31 bits
  private int mluptr;                   // index of the first row of mlu whose top bit is set
  private int[] modulusAsIntArray;      // modulus converted to an integer
  private int exponent;
  private byte[] modulus;

  // return the version of this class
  public static String getVersion(){
    return version;
  }

 /**
   * Default constructor
   * <br>
   * Should not use this constructor as it will not throw sensible exceptions
   * if mandatory parameters are missing.
   *
   * @throws STSDaException If tried to use this constructor.
   */
  public STSDa() throws STSDaException {
    throw new STSDaException("Cannot use this default constructor");
  }

 /**
   * Constructor for STSDa object
   * <br>
   *
   * @param modulus array of bytes
   * @param exponent parameter used to verify signed data.
   * @throws STSDaException modulus was NULL
   *                        exponent was zero
   *                        modulus was zero
   */
  public STSDa(byte[] modulus, int exponent) throws STSDaException {

    // Cache the modulus for later comparisons
    if(modulus == null)
      throw new STSDaException("modulus is null");
    else
      this.modulus = modulus;

    // cache the exponent
    if(exponent == 0)
      throw new STSDaException("exponent is zero");
    else
      this.exponent = exponent;

    mlu = new int[32][];
    modulusAsIntArray = STSPacking.byteArrayToIntArray(modulus, 0, modulus.length);

    int i,top;
    mluloop: {
      // Drops zero high words so row 0's top word is non-zero; an all-zero modulus throws below.
      for (top = modulusAsIntArray.length - 1; top >= 0; top--)
        if (modulusAsIntArray[top] != 0)
          break mluloop;
      throw new STSDaException("modulus is zero");
    }
    ++top;
    mlu[0] = new int[top];
    for( i = 0; i < top; i++ )
      mlu[0][i] = modulusAsIntArray[i];

    // Row r is the modulus shifted left r bits, least-significant word first; a row gains a word
    // when its top bit would be shifted out.
    for( int row = 1; row < 32; row++ ) {
      if( ( 0x80000000 & mlu[row-1][mlu[row-1].length-1] ) == 0 )
        mlu[row] = new int[mlu[row-1].length];
      else {
        mlu[row] = new int[1+mlu[row-1].length];
        // That new word holds only the carried-out bit; the loop below stops before it, so it
        // stays 1.
        mlu[row][mlu[row].length-1] = 1;
        }
      for( i = 0; i < mlu[row-1].length; i++ ) {
        mlu[row][i] = mlu[row-1][i] << 1;
        // Bit 31 of the word below becomes bit 0 of this word.
        if( i > 0 )
          if( ( 0x80000000 & mlu[row-1][i-1] ) != 0 )
            ++mlu[row][i];
        }
      }
    // Picks the first row whose top word has bit 31 set. Row 0's top word is non-zero, so a row
    // always qualifies: a top word of 0x00000100 gives mluptr 23.
    for( int row = 0; row < 32; row++ ) {
      if( ( 0x80000000 & mlu[row][mlu[row].length-1] ) != 0 ) {
        mluptr = row;
        break;
        }
      }
    } // end of constructor

  // Internal method used to multiply two multi-precision integers
  private static
  int[] multiply(int[] op1,int[] op2) {

    // Create result array
    int [] result = new int[op1.length+op2.length];
    {
			// Create array of integers with space for least and most significant bits of
			// results of multiplication of each int in op1 by each in op2
      long [][]   matrix = new long[op1.length][];
      int   i, j, k;
      for (i=0; i<op1.length; i++)
        matrix[i] = new long[op2.length];

			// Each array element represents a 32-bit field. Each element holds a 32 bit integer
			// representing the partial result
      long  accum_low, accum_high; // using 2 longs is quicker than 1 long with c=c>>32
      for (i=0;i<op1.length;i++)
        for (j=0;j<op2.length;j++) {
          matrix[i][j]= op1[i];
          // we must mask off everything above the least 32 bits of matrix[i][j]
          // before multiplying by accum_low, because otherwise if matrix[i][j]
          // is at all negative it will erroneously extend its sign when
          // cast to a long
          matrix[i][j]&=0xFFFFFFFFL;
          accum_low = op2[j];
          // masking operation may not be necessary, but is done for safety
          accum_low &= 0xFFFFFFFFL;
          // Both factors are unsigned 32-bit, so the product fits in 64 bits but may read as a
          // negative long; hence >>> rather than >> below.
          matrix[i][j]*=accum_low;
          }

      // Add the components of result array calculating one result int per iteration by adding
			// all elements of matrix where i+j = k and sum of row (ie before adding any reult belonging to
			// next row) to accum_low and accum_high
      accum_high=accum_low=0L;
      // Column k sums every product with i + j = k: low halves into accum_low, high halves into
      // accum_high, which already carry the weight of column k+1.
      for (k=0; k<op1.length+op2.length-1; k++) {
        // The start and stop values keep j = k - i inside op2.
        for (i=(k>=op2.length?k-op2.length+1:0);i<op1.length&&i<=k;i++) {
            j = k-i;
            accum_low+=matrix[i][j]&0xFFFFFFFFL;
            accum_high+=matrix[i][j]>>>32;
            } // end of for (i=(k>=op2.length?k-op2.length+1:0);i<op1.length&&i<=k;i++) {
        // bottom 32 bits of accum_low nved to result array
        result[k]=(int)accum_low;
        // remaining high 32 bits of accum_low but now becomes low 32 bits of accum_high
        // as we shall be coming back to this same element of result[] on the next iteration of
        // the loop
        accum_high+=accum_low>>>32;
        // Carries this column's spill forward: accum_high's low word becomes the next low sum, its
        // high word the next high sum.
        accum_low=accum_high&0xFFFFFFFFL;
        accum_high>>>=32;
        } // end of  (k=0; k<op1.length+op2.length-1; k++) {
      // The top column receives only the final carry.
      result[k]=(int)accum_low;
      }
    return result;
    }

  // internal method used to calculate the modulo remainder, used by axmodn
  private static
  int[] modulo(int[] op1,int[][] mod,int modptr)
                                              throws STSDaException {

    divShift dvs = null;

    // op1 is reduced in place by subtracting aligned shifted rows of the modulus until none fits;
    // a borrow out of op1 throws.
    for (dvs=getDivShift(op1,mod,modptr,dvs);dvs.result==true;dvs=getDivShift(op1,mod,modptr,dvs)) {
      if (subtract(op1,mod[dvs.bit],dvs.word)) throw new STSDaException("arithmetic overflow");
      }

    // The result has the modulus word count; low words of op1 are copied and any missing ones stay
    // zero.
    int[] result = new int[mod[0].length];
    for( int i = 0; i < result.length; i++ )
      if( i < op1.length )
        result[i] = op1[i];
    return result;
    }

  // finds the position at which a shifted divisor can next be subtracted from op
  private static
  divShift getDivShift(int[] op,int[][] div, int divptr,divShift dvs)
                                               throws STSDaException {
    if(op==null)
      throw new STSDaException("null pointer for operand");
    else if(div==null)
      throw new STSDaException("null pointer for divisor");
    else if(divptr<0||divptr>31)
      throw new STSDaException("bad parameter: where to start");

    int opleft;
    if(dvs==null) {
      dvs = new divShift();
      // set opleft to point at the most significant int of op
      opleft = op.length-1;
    } else
      opleft = dvs.word + div[dvs.bit].length - 1;

    dvs.result = false;

// skip any zeros
    for (;op[opleft]==0&&opleft!=0;opleft--);


    int top = op[opleft];
    if(top!=0) {
      int shift;
      for (shift=0;shift<32&&(0x80000000&top)==0;shift++)
        top <<=1;
      // Chooses the row whose top word has as many leading zeros as op's top word. With divptr 5,
      // shift 2 gives row 3; shift 7 gives (5-7)&31 = row 30, one word longer, with 7 leading
      // zeros.
      dvs.bit=divptr-shift&0x1F;
      // The aligned divisor must not start below word 0 of op.
      if( 1+opleft-div[dvs.bit].length>=0) {
        dvs.word = opleft-div[dvs.bit].length+1;
        for( int divleft=div[dvs.bit].length-1; ; ) {
          int i1 = op[opleft];
          int i2 = div[dvs.bit][divleft];
          int c;
          // Unsigned compare: equal top bits make the signed difference exact; otherwise the word
          // with bit 31 set is larger.
          if( (0x80000000&(i1^i2)) == 0 )
            c = i1 - i2;
          else
            c = (0x80000000&i2)==0 ? 1 : -1;
          if( c > 0 ) {
            dvs.result = true;
            break;
            }
          else if( c < 0 ) {
            if(dvs.bit == 0) {
              if( dvs.word == 0 )
                break;
              else {
                --dvs.word;
                dvs.bit = (dvs.bit == 0) ? 31 : dvs.bit-1;
                dvs.result = true;;
                break;
                }
              } // end of if
            else {
              dvs.bit = (dvs.bit == 0) ? 31 : dvs.bit-1;
              dvs.result = true;;
              break;
              }
            } // end of c < 0
          // All words are equal, so subtracting leaves zero there.
          if( divleft == 0 ) {
            dvs.result = true;
            break;
            }
          --opleft;
          --divleft;
          } // end of for; ;
        } // end of if( 1+opleft-div[bitno].length>=0)
      } // end of if(top!=0)
    return dvs;
    } // end of method

    // internal method used to subtract op2 from op1 at word offset

  private static
  boolean subtract(int[] op1,int[] op2,int offset) {
    boolean carry=false;
    // The extra zero word receives borrows that ripple past op2's top word.
    int[] decr=new int[op2.length+1];  //copy op2, one extra place for comparison with longest int
    int i;
    for (i=0; i<op2.length; i++)
      decr[i]=op2[i];
    decr[i]=0;

    // A borrow is applied by adding 1 to the next subtrahend word, rippling upward while it wraps
    // to zero.
    for (i=0;i<decr.length;i++) {
      if(carry==true) {
        carry=false;
        // increment next word, until all ones result in zero word
        for (int j=i;j<decr.length;j++) {
          decr[j]++;
          if(decr[j]!=0) break;
          }
        } // end of if(carry==true)
      // Past op1's end, a non-zero subtrahend word means a borrow out, returned as true.
      if(i+offset>op1.length-1) { // this test could be moved outside of
					// for loop, all subtractions are now dividend - divisor*2^bit,
					// which cannot cause dividend to exceed divisor*2^bit, although 
					// it may cause it to equal it
        carry=decr[i]==0?false:true;
        break;
        }
      else {
        // if the sign is the same
        if ( ( 0x80000000&(op1[i+offset]^decr[i]) ) == 0){
          op1[i+offset]=op1[i+offset]-decr[i];
          carry=(0x80000000&op1[i+offset])!=0;
          }
        else
          // if the signs are different
          {
          op1[i+offset]=op1[i+offset]-decr[i];
          carry=(0x80000000&decr[i])!=0;
          }
        } // end of else
      } // end of for (i=0;i<decr.length;i++) {
    // true means op2 shifted by offset words exceeded op1.
    return carry;
    } // end of method

  /**
   * recover the signed data
   *
   * @param signature data to verify
   * @return recovered data
   * @throws STSDaException if recovery of data was unsuccessfull
   */
  public byte[] recover(byte[] signature) throws STSDaException {
    // recover a possibly signed block
    byte[] result;

    // The output has signature.length bytes (see axmodn).
    result = axmodn( signature,exponent,mlu,mluptr );


    // For odd exponents the result is returned as it is.
    // For even exponents the 0xBC trailer is looked for in the result,
    // in twice the result, in the modulus minus the result and in twice
    // the modulus minus the result, in that order.
    if(exponent%2 != 0)
      return result;
    else {
      int trailer = result.length-1;
      if(result[trailer] == (byte)0xBC) {
        return result;
        }
      else if((byte)(result[trailer] << 1) == (byte)0xBC) {
        result = twice(result);
        return result;
        }
      else {
        // does subtracting result from the modulus present a
        // valid ISO 9796-2 signature?
        int[] Y = STSPacking.byteArrayToIntArray(result,0,result.length);
        int[] n = new int[modulusAsIntArray.length];
        System.arraycopy( modulusAsIntArray, 0, n, 0, n.length );
        subtract(n,Y,0);
        // n - Y is written at result.length bytes so its trailer sits at the same position.
        byte[] nMinusY = STSPacking.intArrayToByteArray(n,0,n.length,result.length);
        trailer = nMinusY.length-1;
        if(nMinusY[trailer] == (byte)0xBC)
          return nMinusY;
        else if( (byte)(nMinusY[trailer] << 1) == (byte)0xBC ) {
          nMinusY = twice(nMinusY);
          return nMinusY;
        }
        else
        return result;
        }
      }
    }

  // internal method used by recover only: shifts op1 left by one bit
  private static
    byte[] twice(byte[] op1) {
    // Big-endian left shift by one bit: {0x80, 0x01} becomes {0x01, 0x00, 0x02}.
    int in = 0;
// one extra leading byte if the top bit would be shifted out
    int out = (op1[0]&(byte)0x80) == 0 ? 0 : 1;
    byte[] result = new byte[op1.length+out];
    if (out != 0) // carry the top bit into the extra byte
      result[0] = (byte)0x01;
    while (true) {
      result[out] = (byte)(op1[in++] << 1);
      if( in >= op1.length)
        break;
      else
        result[out++] |= (op1[in]&(byte)0x80)==0 ? (byte)0x00 : (byte)0x01;
      }
    return result;
    }

  // modular exponentiation, a^x {mod n}
  private static
    byte[] axmodn(byte[] a,int x,int[][] n,int nptr) throws STSDaException {

    int[] aInts = STSPacking.byteArrayToIntArray(a,0,a.length);
    int[] aMod=new int[aInts.length];
    System.arraycopy(aInts,0,aMod,0,aMod.length);
    byte[] result;
    switch(x) {
      // The constructor rejects exponent 0, so recover never reaches this case.
      case 0:
        // a^0 = 1
        aMod = new int[n[0].length];
        aMod[0] = 1;
        break;
      case 1:
        aMod = modulo(aInts,n,nptr);
        break;
      // 65537 = 2^16 + 1: sixteen reducing squarings give a^65536, and one more multiply gives
      // a^65537.
      case 65537:
        for(int i=0;i<16;i++) {
          aMod = multiply(aMod,aMod);
          // for the time being, could be faster if we had a modsqr method
          aMod = modulo(aMod,n,nptr);
          }
        aMod = multiply(aMod,aInts);
        aMod = modulo(aMod,n,nptr);
        break;
      default:
        // Other exponents cost x-1 multiplications; a negative x skips the loop and returns a
        // unreduced.
        for(x--;x>0;x--) {
          aMod = multiply(aMod,aInts);
          aMod = modulo(aMod,n,nptr);
        }
      }
    // Converted back at a.length bytes, so the recovered block matches the signature length.
    result = STSPacking.intArrayToByteArray(aMod,0,aMod.length,a.length);
    return result;
    } // end of axmodn method

  /*
  * Internal method to expand block blkno of src into the 80 words used by hashRound
  */
  static
    private int[] hashTransform(final int[] src, int blkno) throws STSDaException {
    int[] result = new int[80];
    int pos = 16*blkno, i;
    // Each block needs all 16 of its words present.
    if(pos+16>src.length)
      throw new STSDaException("hash block range error");
    for(i = 0;i < 16;i++) {
      result[i] = src[pos++];
      }
    for(i = 16;i < 80;i++) {
      // SHA-1 schedule: each word is the XOR of words i-3, i-8, i-14 and i-16, rotated left one
      // bit; pos is reused to hold the bit rotated out.
      result[i] = result[i-3] ^ result[i-8] ^ result[i-14] ^ result[i-16];




      // Perform rotate without math operations
      pos = 0x80000000 & result[i];
      result[i] = result[i] << 1;
      if (pos != 0){
          result[i] = result[i] | 0x00000001;
      }
    }
  return result;
  }

/*
* Internal method used by getHash
*/
  static
  private int[] hashPad(final byte[] src, long srclen) {
    int[] srcInts = STSPacking.byteArrayToIntArrayNonMath(src,0,src.length);
    // Pads so the bit count after the single 1 bit is 448 mod 512, leaving 64 bits for the length.
    // For srclen 24: 423 zeros, 24+1+423 = 448 bits, plus two length words gives 16 words. A
    // remainder of 448 gives 511 zeros and 32 words.
    int no_of_zeros = (int) (srclen%512);
    if(no_of_zeros>447)
      no_of_zeros = 959-no_of_zeros;
    else
      no_of_zeros = 447-no_of_zeros;
    int[] result = new int[(int)((1+srclen+no_of_zeros)/32)+2];

    // Copy the source words in reverse order. The last two words
    // hold the length of the source in bits
    int i;
    int pos = 0;
    for(i = srcInts.length-1;i >= 0;i--) {
      result[pos++] = srcInts[i];
      }
    // The bit length goes in the last two words, high word first.
    result[result.length-1] = (int)srclen;
    result[result.length-2] = (int)(srclen >>> 32);
    // place the initial 1
    i = (int)(srclen % 32);
    int mask = 0x80000000;
    for (;i > 0;i--)
      mask = mask >>> 1;
    i = (int)(srclen / 32);
    result[i] = result[i] | mask;

	return result;
  }

  /**
  * Internal method used by getHash
  */
  static
  private int[] hashRound(final int[] Z, final int[] Y) {

    // Y must hold exactly the five chaining words; more would overrun X.
    int[] X = new int[5];
    int i;
    for(i = 0;i < Y.length;i++)
      X[i] = Y[i];

    int F, W;
    int j;
    for (i = 0;i < 20;i++) {
      F = (X[1] & X[2]) | (~X[1] & X[3]);
      W = X[0];
      int carry;
      for (j = 0;j < 5;j++) {     // rotate W left by 5 bits
        carry = 0x80000000 & W;
        W = W << 1;
        if (carry!=0)
          W = W | 0x00000001;
      }
      W = W + F + X[4] + Z[i] + 0x5A827999;

// X4 = X3, X3 = X2 , X2 = X1 rotated right by 2, X1 = X0, X0 = W)
      X[4] = X[3];
      X[3] = X[2];
      // Rotate right by 2: the two low bits of X[1] re-enter at bits 30 and 31.
      X[2] = X[1] >>> 2;
      if ((X[1] & 0x01)!=0)
        X[2] |= 0x40000000;
      if ((X[1] & 0x02)!=0)
        X[2] |= 0x80000000;
      X[1] = X[0];
      X[0] = W;

    }

    for (i = 20;i < 40;i++) {
      F = X[1] ^ X[2] ^ X[3];
      W = X[0];
      int carry;
      for (j = 0;j < 5;j++) {
        carry = 0x80000000 & W;
        W=W << 1;
        if (carry!=0)
          W |= 0x00000001;
      }
      W= W + F + X[4] + Z[i] + 0x6ED9EBA1;
      X[4] = X[3];
      X[3] = X[2];
      X[2] = X[1] >>> 2;
      if ((X[1] & 0x01)!=0)
        X[2] |= 0x40000000;
      if ((X[1] & 0x02)!=0)
        X[2] |= 0x80000000;
      X[1] = X[0];
      X[0] = W;
    }
    for (i = 40;i < 60;i++) {
      F = (X[1] & X[2]) | (X[1] & X[3]) | (X[2] & X[3]);
      W = X[0];
      int carry;
      for (j = 0;j < 5;j++) {
        carry = 0x80000000 & W;
        W=W << 1;
        if (carry!=0)
          W |= 0x00000001;
      }
      // Subtracting 0x70E44324 equals adding 0x8F1BBCDC mod 2^32.
      W= W + F + X[4] + Z[i] - 0x70E44324;
      X[4] = X[3];
      X[3] = X[2];
      X[2] = X[1] >>> 2;
      if ((X[1] & 0x01)!=0)
        X[2] |= 0x40000000;
      if ((X[1] & 0x02)!=0)
        X[2] |= 0x80000000;
      X[1] = X[0];
      X[0] = W;
    }
    for (i = 60;i < 80;i++) {
      F = X[1] ^ X[2] ^ X[3];
      W = X[0];
      int carry;
      for (j = 0;j < 5;j++) {
        carry = 0x80000000 & W;
        W=W << 1;
        if (carry!=0)
          W |= 0x00000001;
      }
      // Subtracting 0x359D3E2A equals adding 0xCA62C1D6 mod 2^32.
      W= W + F + X[4] + Z[i] - 0x359D3E2A;
      X[4] = X[3];
      X[3] = X[2];
      X[2] = X[1] >>> 2;
      if ((X[1] & 0x01)!=0)
        X[2] |= 0x40000000;
      if ((X[1] & 0x02)!=0)
        X[2] |= 0x80000000;
      X[1] = X[0];
      X[0] = W;
      }

    // Y is updated in place and also returned.
    for(i = 0;i < Y.length;i++)
      Y[i] = Y[i] + X[i];

    return Y;
    }


    /**
    * calculate the hash of data (ISO-SHA1 algorithm)
    *
    * @param src data to generate the hash on
    * @param srclen specifies the number of bits of data to hash.
    * @return 20 byte hash
    */
  static
    public byte[] getHash(final byte[] src,long srclen) throws STSDaException {
    int[] Y = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    int[] D = hashPad(src, srclen);
    int i;
    // hashPad always yields a multiple of 16 words, so every block is complete.
    for(i = 0;i*16 < D.length;i++) {
      int[] Z = hashTransform(D, i);
      Y = hashRound(Z, Y);
    }
    int[] result = new int[Y.length];
    // copy out hash value in reverse word order
    int pos = result.length-1;
    for(i = 0;i < Y.length;i++)
      result[pos--] = Y[i];
    return STSPacking.intArrayToByteArray(result,0,result.length,0);
    }

/**
* Provides the length of the modulus for this key
*
* @return length of the modulus of this key
*/

  public long getModulusLength() {
    return modulus.length;
    }

/**
* Provides the value of the modulus for this key
*
* @return value of the modulus of this key
*/
  public byte [] getModulus() {
    // Returns a copy, so callers cannot alter the stored modulus through it.
    byte[] result = new byte[modulus.length];
    System.arraycopy(modulus,0,result,0,result.length);
    return result;
    }

/**
* Provides the value of the exponent for this key
*
* @return value of the exponent
*/
  public int getExponent() {
    return exponent;
    }

// end of STSDa object
}
