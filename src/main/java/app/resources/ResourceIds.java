/*
 * Holds a fixed table of integer arrays and integer values as public static fields, filled once
 * when the class is initialized and then read by other code through plain static access. The
 * declarations come first, then two static initializer blocks: the first builds each declared
 * array from literal values, and the second assigns literals to most of the plain int fields. No
 * method ties an array to an int, and no field reads another, so each value stands on its own.
 * Because nothing is final, any caller can reassign a field or overwrite an array element, and
 * every later reader in the process sees that change.
 */
package app.resources;

/**
 * The class is abstract but declares no abstract methods and no constructor, so it serves only as
 * a holder for static state. Code reaches its data as ResourceIds.idsa or ResourceIds.resA0
 * without creating an instance. The first such access triggers class initialization, which runs
 * both static blocks below once, in textual order, before the read returns. The JVM's
 * class-initialization lock means a thread that touches the class during that first run waits
 * until both blocks finish.
 */
public abstract class ResourceIds {

    // Arrays of resource ids.
    public static int[] idsa;
    /**
     * Each array field is null only until the first static block runs, and that block assigns
     * every one of them. The fields are not final, so a caller may point one at a different array,
     * and the elements are writable, so a caller may also change a value in place. Either change
     * is global, because all readers share the same static reference. An array that should stay
     * unchanged for a caller has to be copied, for example with clone(), before it is modified.
     */
    public static int[] idsb;
    public static int[] idsc;
    public static int[] idsd;
    public static int[] idse;
    public static int[] idsf;
    public static int[] idsg;
    public static int[] idsh;
    public static int[] idsi;
    public static int[] idsj;
    public static int[] idsk;
    /**
     * The names in this list skip letters and digits (idsk is followed by idsu, and idsJ by
     * idsh0), so a field cannot be found by counting from its neighbours. Code has to refer to
     * each array by its exact name.
     */
    public static int[] idsu;
    public static int[] idsv;
    public static int[] idsz;
    public static int[] idsA;
    public static int[] idsB;
    public static int[] idsC;
    public static int[] idsD;
    public static int[] idsE;
    public static int[] idsF;
    public static int[] idsG;
    public static int[] idsH;
    public static int[] idsI;
    public static int[] idsJ;
    /**
     * Arrays from here on carry a digit after the letter. They are declared and filled in the same
     * way as the single-letter ones above, and nothing in the class treats the two groups
     * differently.
     */
    public static int[] idsh0;
    public static int[] idsi0;
    public static int[] idsj0;
    public static int[] idsk0;
    public static int[] idsm0;
    public static int[] idsn0;
    public static int[] idsc1;
    public static int[] idsd1;
    public static int[] idse1;
    public static int[] idsh1;
    public static int[] idsl1;
    public static int[] idsm1;
    public static int[] idsn1;
    public static int[] idso1;
    public static int[] idsp1;
    public static int[] idsq1;
    public static int[] idsr1;
    public static int[] idss1;
    public static int[] idst1;
    public static int[] idsu1;
    public static int[] idsv1;
    public static int[] idsw1;
    public static int[] idsx1;
    public static int[] idsy1;
    public static int[] idsz1;
    public static int[] idsC1;
    public static int[] idsD1;
    public static int[] idsF1;
    public static int[] idsG1;
    public static int[] idsH1;
    public static int[] idsI1;
    public static int[] idsM1;
    public static int[] idsN1;
    public static int[] idsO1;
    public static int[] idsP1;
    public static int[] idsQ1;
    public static int[] idsR1;
    public static int[] idsS1;
    public static int[] idsT1;
    public static int[] idsU1;
    public static int[] idsV1;
    public static int[] idsW1;
    public static int[] idsX1;
    public static int[] idsY1;
    public static int[] idsZ1;
    public static int[] idsa2;
    public static int[] idsb2;
    public static int[] idsc2;
    public static int[] idsi2;
    public static int[] idsj2;
    public static int[] idsr2;
    public static int[] idsM2;
    public static int[] idsR2;
    public static int[] idsb3;
    public static int[] idsm3;
    public static int[] idsn3;
    public static int[] idsy3;
    public static int[] idsz3;
    public static int[] idsA3;
    public static int[] idsD3;
    public static int[] idsG3;
    public static int[] idsH3;
    public static int[] idsL3;
    public static int[] idsP3;
    public static int[] idsQ3;
    public static int[] idsW3;
    public static int[] idsX3;
    public static int[] idsY3;
    public static int[] idsZ3;
    public static int[] idsa4;
    public static int[] idsb4;
    public static int[] idsc4;
    public static int[] idsd4;
    public static int[] idse4;
    public static int[] idsf4;
    public static int[] idsg4;
    public static int[] idsh4;
    public static int[] idsi4;
    public static int[] idsj4;
    public static int[] idsk4;
    public static int[] idsl4;
    public static int[] idsm4;
    public static int[] idsn4;
    public static int[] idso4;
    public static int[] idsq4;
    public static int[] idsr4;
    public static int[] idss4;
    public static int[] idsu4;
    public static int[] idsv4;
    public static int[] idsx4;
    public static int[] idsy4;
    public static int[] idsz4;
    public static int[] idsK4;
    public static int[] idsL4;
    public static int[] idsR4;
    public static int[] idsS4;
    public static int[] idsT4;
    public static int[] idse5;
    public static int[] idsf5;
    public static int[] idsg5;
    public static int[] idsh5;
    public static int[] idsi5;
    public static int[] idsj5;
    public static int[] idsk5;
    public static int[] idsl5;
    public static int[] idsm5;
    public static int[] idsn5;
    public static int[] idsB5;
    public static int[] idsD5;
    public static int[] idsY6;
    public static int[] idsc7;
    public static int[] idsd7;
    public static int[] idse7;
    public static int[] idsf7;
    public static int[] idsg7;
    public static int[] idsh7;
    public static int[] idsi7;
    public static int[] idsj7;
    public static int[] idsk7;

    // Integer constants.
    public static int resA0;
    /**
     * These int fields are static but not final, so they are not compile-time constants. The
     * compiler does not inline them into other classes, each read fetches the current value at run
     * time, and they cannot serve as case labels in a switch statement. A field that the second
     * static block never assigns keeps Java's default of 0. In the listing below, that holds for
     * resA1, resA4, resB3, resC5, resE1, resE3, resE5, resI3, resJ1, resK, resM3, resN2, resR3,
     * resU4 and resZ6, among others.
     */
    public static int resA1;
    public static int resA2;
    public static int resA4;
    public static int resA5;
    public static int resA6;
    public static int resB0;
    public static int resB1;
    public static int resB2;
    public static int resB3;
    public static int resB4;
    public static int resB6;
    public static int resC0;
    public static int resC2;
    public static int resC3;
    public static int resC4;
    public static int resC5;
    public static int resC6;
    public static int resD0;
    public static int resD2;
    public static int resD4;
    public static int resD6;
    public static int resE0;
    public static int resE1;
    public static int resE2;
    public static int resE3;
    public static int resE4;
    public static int resE5;
    public static int resE6;
    public static int resF0;
    public static int resF2;
    public static int resF3;
    public static int resF4;
    public static int resF5;
    public static int resF6;
    public static int resG0;
    public static int resG2;
    public static int resG4;
    public static int resG5;
    public static int resG6;
    public static int resH0;
    public static int resH2;
    public static int resH4;
    public static int resH5;
    public static int resH6;
    public static int resI0;
    public static int resI2;
    public static int resI3;
    public static int resI4;
    public static int resI5;
    public static int resI6;
    public static int resJ0;
    public static int resJ1;
    public static int resJ2;
    public static int resJ3;
    public static int resJ4;
    public static int resJ5;
    public static int resJ6;
    /**
     * resK, like resl and resw further down, is declared without a trailing digit and has no
     * assignment in either static block, so it reads as 0. The other bare-letter fields (resL
     * through resZ, resm through rest, resx and resy) are assigned small positive values in the
     * second block.
     */
    public static int resK;
    public static int resK0;
    public static int resK1;
    public static int resK2;
    public static int resK3;
    public static int resK5;
    public static int resK6;
    public static int resL;
    public static int resL0;
    public static int resL1;
    public static int resL2;
    public static int resL5;
    public static int resL6;
    public static int resM;
    public static int resM0;
    public static int resM3;
    public static int resM4;
    public static int resM5;
    public static int resM6;
    public static int resN;
    public static int resN0;
    public static int resN2;
    public static int resN3;
    public static int resN4;
    public static int resN5;
    public static int resN6;
    public static int resO;
    public static int resO0;
    public static int resO2;
    public static int resO3;
    public static int resO4;
    public static int resO5;
    public static int resO6;
    public static int resP;
    public static int resP0;
    public static int resP2;
    public static int resP4;
    public static int resP5;
    public static int resP6;
    public static int resQ;
    public static int resQ0;
    public static int resQ2;
    public static int resQ4;
    public static int resQ5;
    public static int resQ6;
    public static int resR;
    public static int resR0;
    public static int resR3;
    public static int resR5;
    public static int resR6;
    public static int resS;
    public static int resS0;
    public static int resS2;
    public static int resS3;
    public static int resS5;
    public static int resS6;
    public static int resT;
    public static int resT0;
    public static int resT2;
    public static int resT3;
    public static int resT5;
    public static int resT6;
    public static int resU;
    public static int resU0;
    public static int resU2;
    public static int resU3;
    public static int resU4;
    public static int resU5;
    public static int resU6;
    public static int resV;
    public static int resV0;
    public static int resV2;
    public static int resV3;
    public static int resV4;
    public static int resV5;
    public static int resV6;
    public static int resW;
    public static int resW0;
    public static int resW2;
    public static int resW4;
    public static int resW5;
    public static int resW6;
    public static int resX;
    public static int resX0;
    public static int resX2;
    public static int resX4;
    public static int resX5;
    public static int resX6;
    public static int resY;
    public static int resY0;
    public static int resY2;
    public static int resY4;
    public static int resY5;
    public static int resZ;
    public static int resZ0;
    public static int resZ2;
    public static int resZ4;
    public static int resZ5;
    public static int resZ6;
    public static int resa0;
    public static int resa1;
    public static int resa3;
    public static int resa5;
    public static int resa6;
    public static int resa7;
    public static int resb0;
    public static int resb1;
    public static int resb5;
    public static int resb6;
    public static int resb7;
    public static int resc0;
    public static int resc3;
    public static int resc5;
    public static int resc6;
    public static int resd0;
    public static int resd2;
    public static int resd3;
    public static int resd5;
    public static int resd6;
    public static int rese0;
    public static int rese2;
    public static int rese3;
    public static int rese6;
    public static int resf0;
    public static int resf1;
    public static int resf2;
    public static int resf3;
    public static int resf6;
    public static int resg0;
    public static int resg1;
    public static int resg2;
    public static int resg3;
    public static int resg6;
    public static int resh2;
    public static int resh3;
    public static int resh6;
    public static int resi1;
    public static int resi3;
    public static int resi6;
    public static int resj1;
    public static int resj3;
    public static int resj6;
    public static int resk1;
    public static int resk2;
    public static int resk3;
    public static int resk6;
    /**
     * resl and resl0 have no assignment below, so both read as 0, while resl2, resl3 and resl6 are
     * given 1, 9 and 33. A 0 read from this group therefore means "not assigned here" and is not a
     * value set in the block.
     */
    public static int resl;
    public static int resl0;
    public static int resl2;
    public static int resl3;
    public static int resl6;
    public static int resm;
    public static int resm2;
    public static int resm6;
    public static int resn;
    public static int resn2;
    public static int resn6;
    public static int reso;
    public static int reso0;
    public static int reso2;
    public static int reso3;
    public static int reso5;
    public static int reso6;
    public static int resp;
    public static int resp0;
    public static int resp2;
    public static int resp3;
    public static int resp4;
    public static int resp5;
    public static int resp6;
    public static int resq;
    public static int resq0;
    public static int resq2;
    public static int resq3;
    public static int resq5;
    public static int resq6;
    public static int resr;
    public static int resr0;
    public static int resr3;
    public static int resr5;
    public static int resr6;
    public static int ress;
    public static int ress0;
    public static int ress2;
    public static int ress3;
    public static int ress5;
    public static int ress6;
    public static int rest;
    public static int rest0;
    public static int rest2;
    public static int rest3;
    public static int rest4;
    public static int rest5;
    public static int rest6;
    /**
     * The lowercase fields from resu0 to resz6 are all assigned in the second block except resw
     * and resw4, which stay 0. resz6 is given 47 and is the last field in the lowercase run of the
     * suffix-6 series traced at the resA6 assignment.
     */
    public static int resu0;
    public static int resu2;
    public static int resu3;
    public static int resu5;
    public static int resu6;
    public static int resv0;
    public static int resv2;
    public static int resv3;
    public static int resv5;
    public static int resv6;
    public static int resw;
    public static int resw0;
    public static int resw2;
    public static int resw3;
    public static int resw4;
    public static int resw5;
    public static int resw6;
    public static int resx;
    public static int resx0;
    public static int resx2;
    public static int resx3;
    public static int resx5;
    public static int resx6;
    public static int resy;
    public static int resy0;
    public static int resy2;
    public static int resy5;
    public static int resy6;
    public static int resz0;
    public static int resz2;
    public static int resz5;
    public static int resz6;

    static {
        // idsa holds 29 values, so its valid indexes run from 0 to 28, and the values ascend
        // strictly from 2130968645 to 2130969706. Several of its values also occur in other
        // arrays. 2130968645 and 2130968652 open idse as well, and 2130968967 at index 12 appears
        // in idsk, idsH, idsx1 and others. A search by value can therefore match more than one
        // array.
        idsa = new int[]{2130968645, 2130968652, 2130968653, 2130968870, 2130968871, 2130968872, 2130968873,
                2130968874, 2130968875, 2130968916, 2130968934, 2130968935, 2130968967, 2130969084, 2130969094,
                2130969100, 2130969101, 2130969105, 2130969118, 2130969141, 2130969260, 2130969382, 2130969430,
                2130969438, 2130969439, 2130969565, 2130969569, 2130969692, 2130969706};
        // idsb holds one element, 16842931. The same value is the first element of idsu1, idsZ1
        // and idsi4. Each `new int[]` expression creates its own array object, so these arrays
        // share equal values but not storage, and a write into one leaves the others unchanged.
        idsb = new int[]{16842931};
        idsc = new int[]{16843071};
        // idsd is an empty array, not null. Its length is 0, so a for loop over it runs zero
        // times, but any indexed access such as idsd[0] throws ArrayIndexOutOfBoundsException.
        // idsz below is empty in the same way. Code that reads a fixed index from an array in this
        // table has to check the length first.
        idsd = new int[]{};
        // idse has six elements. Four of them (2130968645, 2130968652, 2130969569 and 2130969706)
        // also appear in idsa, and its remaining values 2130968787 and 2130969084 fall within
        // idsa's range without being inside idsa except 2130969084, which idsa does hold. Both
        // arrays ascend, so a binary search over either one gives correct results as long as no
        // element is rewritten out of order.
        idse = new int[]{2130968645, 2130968652, 2130968787, 2130969084, 2130969569, 2130969706};
        idsf = new int[]{2130968994, 2130969125};
        idsg = new int[]{16842994, 2130968717, 2130968720, 2130969249, 2130969250, 2130969378, 2130969514,
                2130969522};
        // idsh and idsg5 are built from the same six values in the same order, but they are two
        // separate arrays. For them, idsh == idsg5 is false while Arrays.equals(idsh, idsg5) is
        // true. Changing an element of one leaves the other as written here.
        idsh = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        idsi = new int[]{16842960, 16843161};
        // idsj begins with 16843161, the only value in idsh5 and the last value in idsi. Its four
        // elements ascend. The three later values 16843849, 16843850 and 16843851 are consecutive
        // and appear in no other array in this block.
        idsj = new int[]{16843161, 16843849, 16843850, 16843851};
        idsk = new int[]{16842964, 16843919, 16844096, 2130968967, 2130968995, 2130969238, 2130969239,
                2130969240, 2130969555};
        // idsu and idsv are short ascending arrays, of four and three elements, with values only
        // in the 2130969xxx range. Neither shares a value with idsa.
        idsu = new int[]{2130969546, 2130969547, 2130969551, 2130969552};
        idsv = new int[]{2130969235, 2130969236, 2130969237};
        idsz = new int[]{};
        idsA = new int[]{16843033, 2130969535, 2130969689, 2130969690};
        idsB = new int[]{16843074, 2130969683, 2130969684, 2130969685};
        idsC = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        idsD = new int[]{16842804, 2130968638, 2130968639, 2130968640, 2130968641, 2130968642, 2130968947,
                2130968948, 2130968949, 2130968950, 2130968952, 2130968953, 2130968954, 2130968955, 2130968971,
                2130969027, 2130969063, 2130969072, 2130969170, 2130969242, 2130969612, 2130969661};
        // idsE is the largest array in the first block, at 128 elements. It starts with two values
        // below 2130968576 and then ascends through the higher range. The stretch 2130968576 to
        // 2130968608 is consecutive except that 2130968589 is absent; that value turns up in idsX3
        // instead.
        idsE = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580,
                2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588,
                2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
                2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605,
                2130968606, 2130968607, 2130968608, 2130968613, 2130968616, 2130968617, 2130968618, 2130968619,
                2130968636, 2130968690, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968722,
                2130968723, 2130968740, 2130968751, 2130968800, 2130968801, 2130968802, 2130968804, 2130968805,
                2130968806, 2130968807, 2130968832, 2130968834, 2130968856, 2130968885, 2130968931, 2130968932,
                2130968933, 2130968937, 2130968942, 2130968960, 2130968961, 2130968964, 2130968965, 2130968966,
                2130969100, 2130969116, 2130969245, 2130969246, 2130969247, 2130969248, 2130969251, 2130969252,
                2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969408,
                2130969409, 2130969410, 2130969429, 2130969431, 2130969462, 2130969464, 2130969465, 2130969466,
                2130969486, 2130969488, 2130969489, 2130969490, 2130969532, 2130969533, 2130969577, 2130969635,
                2130969637, 2130969638, 2130969639, 2130969641, 2130969642, 2130969643, 2130969644, 2130969650,
                2130969651, 2130969709, 2130969710, 2130969712, 2130969713, 2130969749, 2130969760, 2130969761,
                2130969762, 2130969763, 2130969764, 2130969765, 2130969766, 2130969767, 2130969768, 2130969769};
        // idsF holds only values from the 2130968635 to 2130969748 range, with none below it. The
        // run 2130968656 to 2130968672 is consecutive except for 2130968661.
        idsF = new int[]{2130968635, 2130968646, 2130968656, 2130968657, 2130968658, 2130968659, 2130968660,
                2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669,
                2130968670, 2130968671, 2130968672, 2130969102, 2130969103, 2130969169, 2130969318, 2130969322,
                2130969388, 2130969390, 2130969747, 2130969748};
        idsG = new int[]{16843065, 2130969091, 2130969119, 2130969124, 2130969330, 2130969506, 2130969508,
                2130969721, 2130969724, 2130969731};
        idsH = new int[]{2130968614, 2130968654, 2130968967, 2130969013, 2130969014, 2130969015, 2130969016,
                2130969017, 2130969018, 2130969019, 2130969095, 2130969327, 2130969381, 2130969400, 2130969402,
                2130969403, 2130969473};
        idsI = new int[]{16843072, 2130968862, 2130969135, 2130969493, 2130969501};
        // idsJ has 24 ascending elements. Its first three values (16843039, 16843040, 16843840)
        // also begin idsL4, and the block 2130969265 to 2130969267 followed by 2130969400,
        // 2130969402 and 2130969403 is repeated at the start of idsR1.
        idsJ = new int[]{16843039, 16843040, 16843840, 2130968654, 2130968679, 2130968680, 2130968681,
                2130968682, 2130968683, 2130968685, 2130968686, 2130968687, 2130968688, 2130969079, 2130969265,
                2130969266, 2130969267, 2130969400, 2130969402, 2130969403, 2130969407, 2130969493, 2130969501,
                2130969505};
        idsh0 = new int[]{2130968620};
        idsi0 = new int[]{2130969461, 2130969504};
        idsj0 = new int[]{16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731,
                2130968732, 2130968876, 2130968877, 2130968879, 2130968880, 2130968882};
        idsk0 = new int[]{2130968734};
        idsm0 = new int[]{16843016, 2130968737, 2130968738, 2130968739};
        // idsn0 starts with seven values below 2130968576, then has 35 higher ones, for 42 in
        // total. 2130969493 and 2130969501 appear here as a neighbouring pair, as they do in many
        // other arrays (idsD3 consists of that pair alone).
        idsn0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968743,
                2130968744, 2130968748, 2130968749, 2130968752, 2130968753, 2130968754, 2130968756, 2130968757,
                2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968767, 2130968768, 2130968769,
                2130968771, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786,
                2130968983, 2130969092, 2130969106, 2130969110, 2130969475, 2130969493, 2130969501, 2130969511,
                2130969652, 2130969662};
        idsc1 = new int[]{2130968742, 2130968763, 2130968764, 2130968765, 2130969491, 2130969523, 2130969524};
        idsd1 = new int[]{2130969120, 2130969122, 2130969123};
        idse1 = new int[]{2130968776, 2130968779};
        idsh1 = new int[]{2130968777, 2130969296, 2130969492};
        idsl1 = new int[]{2130968791, 2130968792, 2130968793, 2130968883, 2130968997, 2130968998, 2130968999,
                2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969012, 2130969074, 2130969321,
                2130969480, 2130969482, 2130969556, 2130969692, 2130969694, 2130969695, 2130969702, 2130969705,
                2130969708};
        idsm1 = new int[]{2130969179, 2130969180};
        idsn1 = new int[]{16843173, 16843551, 16844359, 2130968621, 2130969165};
        idso1 = new int[]{16843015, 2130968714, 2130968724, 2130968725};
        // idsp1, idsq1 and idss1 share long runs of values, including 2130969181 to 2130969231
        // with 2130969223 absent in each. They are still distinct arrays with different lengths
        // and different extra values. idss1, for example, adds 16843189, 16843190 and 2130968930,
        // which idsp1 lacks. Code must not assume one array can stand in for another.
        idsp1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
                16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
                16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
                16843840, 2130968626, 2130968674, 2130968675, 2130968676, 2130968736, 2130968866, 2130968946,
                2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050,
                2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969057, 2130969058, 2130969059,
                2130969060, 2130969061, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186,
                2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194,
                2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
                2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210,
                2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
                2130969219, 2130969220, 2130969221, 2130969222, 2130969224, 2130969225, 2130969226, 2130969227,
                2130969228, 2130969229, 2130969230, 2130969231, 2130969372, 2130969373, 2130969416, 2130969423,
                2130969735, 2130969737, 2130969750};
        idsq1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039,
                16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968674, 2130968675, 2130968676,
                2130968736, 2130968863, 2130968866, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047,
                2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055,
                2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969173, 2130969181, 2130969182,
                2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190,
                2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
                2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206,
                2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214,
                2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222,
                2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231,
                2130969234};
        idsr1 = new int[]{2130968868, 2130969427};
        idss1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
                16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
                16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701,
                16843702, 16843770, 16843840, 2130968626, 2130968674, 2130968675, 2130968676, 2130968736,
                2130968866, 2130968930, 2130968946, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047,
                2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055,
                2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969181, 2130969182, 2130969183,
                2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191,
                2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199,
                2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
                2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
                2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969224,
                2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969372,
                2130969373, 2130969416, 2130969423, 2130969735, 2130969737};
        idst1 = new int[]{2130969163, 2130969554};
        idsu1 = new int[]{16842931, 2130969176, 2130969177, 2130969178, 2130969223, 2130969232, 2130969233};
        idsv1 = new int[]{2130968634, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915,
                2130968917, 2130968918};
        idsw1 = new int[]{2130968631, 2130968632, 2130968673, 2130968799, 2130968951, 2130969078, 2130969531,
                2130969664};
        // idsx1 holds the single value 2130968967. That value also occurs in idsa, idsk, idsH,
        // idsy1, idsC1, idsr2, idsg4, idsi4, idsx4 and idsT4, so finding it says nothing about
        // which of those arrays it came from.
        idsx1 = new int[]{2130968967};
        idsy1 = new int[]{2130968790, 2130968967, 2130969005, 2130969006, 2130969092, 2130969511, 2130969515};
        idsz1 = new int[]{2130968677, 2130968678};
        idsC1 = new int[]{16842766, 2130968654, 2130968655, 2130968689, 2130968967, 2130968983, 2130969020,
                2130969021, 2130969092, 2130969104, 2130969320, 2130969436, 2130969475, 2130969493, 2130969501,
                2130969511, 2130969743};
        // idsD1 holds only 2130968677, which is also the first element of idsz1 two lines up. The
        // two arrays are separate objects, so idsD1 is not a view of idsz1.
        idsD1 = new int[]{2130968677};
        idsF1 = new int[]{2130969152, 2130969243};
        idsG1 = new int[]{2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070};
        idsH1 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969062, 2130969071, 2130969072,
                2130969073, 2130969742};
        idsI1 = new int[]{16843017, 16843264, 2130969076};
        // idsN1 equals idsM1 with its middle element 16842960 removed. Index 1 therefore reads
        // 16842960 in idsM1 but 16842961 in idsN1, so an index used on one of these arrays cannot
        // be reused on the other.
        idsM1 = new int[]{16842755, 16842960, 16842961};
        idsN1 = new int[]{16842755, 16842961};
        idsO1 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        idsP1 = new int[]{16843173, 16844052};
        idsQ1 = new int[]{2130968623, 2130968708, 2130968884, 2130968905, 2130969398, 2130969476, 2130969477,
                2130969478, 2130969752};
        idsR1 = new int[]{2130969265, 2130969266, 2130969267, 2130969400, 2130969402, 2130969403, 2130969405,
                2130969407};
        idsS1 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
                16843559, 16843560, 16843770, 16843840, 2130968909, 2130969077, 2130969372, 2130969374,
                2130969735, 2130969737};
        // idsT1 and idsV1 agree on their first 16 elements and differ only in the last four. idsT1
        // ends 2130969754 to 2130969757, while idsV1 ends 2130969753 to 2130969756. Index 16, for
        // example, reads 2130969754 in idsT1 and 2130969753 in idsV1.
        idsT1 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130968909, 2130969077, 2130969372, 2130969374, 2130969735, 2130969737,
                2130969754, 2130969755, 2130969756, 2130969757};
        idsU1 = new int[]{2130968909, 2130968946, 2130969077, 2130969161, 2130969374, 2130969416, 2130969418,
                2130969419, 2130969420, 2130969421, 2130969525, 2130969735};
        idsV1 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130968909, 2130969077, 2130969372, 2130969374, 2130969735, 2130969737,
                2130969753, 2130969754, 2130969755, 2130969756};
        idsW1 = new int[]{2130969077, 2130969374, 2130969375, 2130969376, 2130969391, 2130969393, 2130969394,
                2130969739, 2130969740, 2130969741};
        idsX1 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701,
                16843702, 2130968674, 2130968675, 2130968676, 2130968736, 2130968866, 2130969181, 2130969182,
                2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190,
                2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
                2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206,
                2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969213, 2130969214, 2130969215,
                2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969224,
                2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969319,
                2130969324, 2130969329, 2130969333};
        idsY1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968935, 2130968940, 2130969325,
                2130969509};
        idsZ1 = new int[]{16842931, 16842996, 16842997, 16843137};
        idsa2 = new int[]{2130969117, 2130969121, 2130969730};
        idsb2 = new int[]{16843436, 16843437};
        idsc2 = new int[]{2130968647, 2130968648, 2130968649, 2130968650, 2130968654};
        idsi2 = new int[]{2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273};
        idsj2 = new int[]{16843296, 16843916, 2130968959, 2130969518, 2130969519, 2130969520, 2130969521};
        idsr2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968654, 2130968655,
                2130968893, 2130968967, 2130969105, 2130969107, 2130969108, 2130969109, 2130969111, 2130969112,
                2130969475, 2130969493, 2130969501, 2130969557, 2130969558, 2130969707};
        // idsM2 shares 2130969491 and 2130969524 with idsc1 and starts with 16842766, which also
        // starts idsC1, idsR4 and idsD5. Like the others, it ascends.
        idsM2 = new int[]{16842766, 2130968741, 2130969491, 2130969524};
        idsR2 = new int[]{16843277, 2130968654, 2130968919, 2130968920, 2130968921, 2130968922, 2130969387,
                2130969463, 2130969770, 2130969771, 2130969772};
        idsb3 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969133, 2130969145, 2130969146, 2130969153,
                2130969154, 2130969159};
        idsm3 = new int[]{16843237, 2130968729, 2130968743, 2130968745, 2130968746, 2130968747, 2130968748,
                2130969475, 2130969493, 2130969501, 2130969548, 2130969557, 2130969558};
        idsn3 = new int[]{16843015, 2130968714, 2130968716, 2130968718, 2130968719, 2130968724, 2130968735,
                2130968750, 2130968984, 2130968991, 2130969745};
        idsy3 = new int[]{2130969549, 2130969550};
        idsz3 = new int[]{2130968936, 2130968938, 2130968939, 2130968941, 2130969171};
        idsA3 = new int[]{2130968724, 2130969745};
        idsD3 = new int[]{2130969493, 2130969501};
        idsG3 = new int[]{2130969668, 2130969669, 2130969670, 2130969671, 2130969725, 2130969726, 2130969727};
        // idsH3 and idsL3 differ only at index 0, where they hold 16843958 and 16842804. Both hold
        // 16844159 and 2130969242 at indexes 1 and 2.
        idsH3 = new int[]{16843958, 16844159, 2130969242};
        idsL3 = new int[]{16842804, 16844159, 2130969242};
        idsP3 = new int[]{2130968654, 2130968778, 2130969162};
        idsQ3 = new int[]{2130969261, 2130969263, 2130969381, 2130969566, 2130969693};
        idsW3 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        idsX3 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968622,
                2130968869, 2130969111, 2130969112, 2130969389, 2130969507, 2130969715};
        idsY3 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969435,
                2130969559};
        idsZ3 = new int[]{2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339};
        idsa4 = new int[]{2130968626, 2130968946, 2130969371, 2130969373, 2130969416, 2130969735};
        idsb4 = new int[]{2130969392, 2130969395};
        idsc4 = new int[]{2130968629, 2130968906, 2130969173, 2130969340, 2130969372, 2130969512};
        idsd4 = new int[]{2130968923, 2130969174};
        idse4 = new int[]{2130969609, 2130969610, 2130969611};
        idsf4 = new int[]{16843093, 16843097, 16843173, 2130969264, 2130969493};
        idsg4 = new int[]{2130968612, 2130968654, 2130968967, 2130969131, 2130969132, 2130969137, 2130969138,
                2130969142, 2130969143, 2130969144, 2130969156, 2130969157, 2130969158, 2130969159, 2130969168,
                2130969326};
        idsh4 = new int[]{2130969083, 2130969140, 2130969328, 2130969400, 2130969405, 2130969407, 2130969493,
                2130969501};
        idsi4 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968692, 2130968938, 2130968939, 2130968957,
                2130968967, 2130969083, 2130969132, 2130969134, 2130969136, 2130969137, 2130969138, 2130969139,
                2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151,
                2130969155, 2130969157, 2130969159, 2130969160, 2130969326, 2130969493, 2130969501, 2130969560,
                2130969561, 2130969562, 2130969563, 2130969716};
        idsj4 = new int[]{2130968775, 2130969608};
        idsk4 = new int[]{2130968943, 2130968944, 2130968945, 2130969241, 2130969315, 2130969323, 2130969377,
                2130969385, 2130969396, 2130969717, 2130969718, 2130969719};
        idsl4 = new int[]{16843126, 16843465, 2130969397};
        idsm4 = new int[]{2130969545};
        idsn4 = new int[]{16842972, 16843551, 2130969212, 2130969372, 2130969750};
        idso4 = new int[]{2130969296};
        idsq4 = new int[]{2130969331, 2130969746};
        idsr4 = new int[]{2130969399, 2130969406};
        idss4 = new int[]{16842948, 16842987, 16842993, 2130969022, 2130969023, 2130969024, 2130969025,
                2130969026, 2130969175, 2130969474, 2130969530, 2130969536};
        idsu4 = new int[]{2130969126};
        idsv4 = new int[]{2130968684};
        idsx4 = new int[]{16842804, 16843087, 16843088, 2130968654, 2130968924, 2130968926, 2130968967,
                2130969075, 2130969093, 2130969381, 2130969557, 2130969558, 2130969691};
        idsy4 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968624,
                2130968625, 2130968637, 2130968644, 2130968654, 2130968780, 2130968861, 2130968925, 2130969080,
                2130969083, 2130969093, 2130969113, 2130969172, 2130969459, 2130969460, 2130969483, 2130969484,
                2130969485, 2130969564, 2130969573, 2130969744, 2130969751};
        idsz4 = new int[]{2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130968894, 2130968895,
                2130968896, 2130968897, 2130968898};
        idsK4 = new int[]{2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968882,
                2130969493, 2130969501, 2130969557, 2130969558};
        idsL4 = new int[]{16843039, 16843040, 16843840, 2130968654, 2130968679, 2130968887, 2130969493,
                2130969501};
        idsR4 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969081, 2130969082, 2130969166,
                2130969167, 2130969332, 2130969665, 2130969666, 2130969667, 2130969672, 2130969673, 2130969674,
                2130969678, 2130969679, 2130969680, 2130969681, 2130969682, 2130969686, 2130969687, 2130969688,
                2130969721, 2130969722, 2130969723, 2130969728, 2130969729, 2130969730};
        idsS4 = new int[]{2130969527, 2130969528, 2130969529};
        idsT4 = new int[]{16843039, 2130968610, 2130968627, 2130968651, 2130968654, 2130968655, 2130968967,
                2130969316, 2130969493, 2130969501};
        idse5 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969430};
        idsf5 = new int[]{16842960, 2130968867};
        idsg5 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        idsh5 = new int[]{16843161};
        idsi5 = new int[]{2130968927};
        idsj5 = new int[]{16843044, 16843045, 16843074, 2130969513, 2130969534, 2130969575, 2130969576,
                2130969578, 2130969675, 2130969676, 2130969677, 2130969720, 2130969732, 2130969733};
        // idsk5 holds only 2130969745. idsA3 ends with the same value and so does idsn3, so the
        // value alone does not identify the array.
        idsk5 = new int[]{2130969745};
        idsl5 = new int[]{16842754, 16842994, 16843087};
        idsm5 = new int[]{2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969584, 2130969585,
                2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592, 2130969593,
                2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969599, 2130969600, 2130969602,
                2130969603, 2130969605, 2130969606, 2130969607};
        idsn5 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 16844165, 2130969063, 2130969072, 2130969612, 2130969661};
        idsB5 = new int[]{2130969656};
        // idsD5, at 78 elements, is one of the longest arrays here. After seven small values it
        // runs through mostly consecutive stretches such as 2130968697 to 2130968707. Its length
        // fixes the valid index range at 0 to 77.
        idsD5 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968697,
                2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705,
                2130968706, 2130968707, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904,
                2130968907, 2130968908, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978,
                2130968979, 2130968980, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990,
                2130968992, 2130968993, 2130968996, 2130969087, 2130969088, 2130969089, 2130969090, 2130969096,
                2130969097, 2130969098, 2130969099, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415,
                2130969424, 2130969425, 2130969426, 2130969432, 2130969433, 2130969434, 2130969493, 2130969501,
                2130969538, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544, 2130969570,
                2130969571, 2130969572};
        idsY6 = new int[]{16842804, 2130968981, 2130968982};
        idsc7 = new int[]{16842927, 16843072, 2130968715, 2130968788, 2130968789, 2130968870, 2130968871,
                2130968872, 2130968873, 2130968874, 2130968875, 2130969260, 2130969262, 2130969317, 2130969326,
                2130969379, 2130969380, 2130969430, 2130969565, 2130969567, 2130969568, 2130969692, 2130969696,
                2130969697, 2130969698, 2130969699, 2130969700, 2130969701, 2130969703, 2130969704};
        idsd7 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968654,
                2130969510};
        // idse7 has 11 elements and matches idsS1 at indexes 1 through 11. An index into idse7
        // therefore lines up with idsS1 at that index plus one: idse7[0] and idsS1[1] both hold
        // 16843552.
        idse7 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840};
        idsf7 = new int[]{16842960, 2130968643, 2130968864, 2130968865, 2130968962, 2130969174, 2130969369,
                2130969416, 2130969537, 2130969734, 2130969736};
        idsg7 = new int[]{2130968867, 2130969469, 2130969470, 2130969471, 2130969472};
        idsh7 = new int[]{16842752, 16842970, 2130969401, 2130969404, 2130969663};
        idsi7 = new int[]{16842964, 2130968654, 2130968655};
        idsj7 = new int[]{16842948};
        // idsk7 is the last array built. Once this line runs, every array field declared above
        // refers to a non-null array, and the second static block starts.
        idsk7 = new int[]{16842960, 16842994, 16842995};
    }

    static {
        // Runs after the array block because static initializers execute in textual order. Each
        // line assigns a literal and reads no other field, so reordering these lines would change
        // no result. Values range from 1 to 73, and many repeat across fields: resB1, resB4, resC3
        // and others all hold 1. Callers should compare by field rather than infer a field from
        // its value.
        resA0 = 13;
        resA2 = 8;
        resA5 = 14;
        // The fields ending in 6 form one consecutive run. resa6 = 22, resb6 = 23 and so on up to
        // resz6 = 47, then resA6 = 48 through resN6 = 61. The run resumes with resO6 = 64 and
        // reaches resX6 = 73. resZ6 is declared but not assigned here, so it reads 0.
        resA6 = 48;
        resB0 = 14;
        resB1 = 1;
        resB2 = 9;
        resB4 = 1;
        resB6 = 49;
        resC0 = 15;
        resC2 = 10;
        resC3 = 1;
        // resC4 = 2 begins an ascending group that ends with resJ4 = 9. Separate shorter groups
        // restart lower: resM4 = 2 up to resQ4 = 6, and resV4 = 1 up to resZ4 = 5. The same suffix
        // therefore does not imply one shared sequence.
        resC4 = 2;
        resC6 = 50;
        resD0 = 16;
        resD2 = 11;
        resD4 = 3;
        resD6 = 51;
        resE0 = 17;
        resE2 = 12;
        resE4 = 4;
        resE6 = 52;
        resF0 = 18;
        resF2 = 13;
        resF3 = 1;
        resF4 = 5;
        // resF5 = 1 starts a run that climbs by one per letter up to resZ5 = 21. The lowercase
        // suffix-5 fields use their own numbers. resp5 = 1 rises to resy5 = 10, resz5 = 12 comes
        // after that, and resa5 = 6 through resd5 = 9 repeat values from this uppercase run.
        resF5 = 1;
        resF6 = 53;
        resG0 = 19;
        resG2 = 14;
        resG4 = 6;
        resG5 = 2;
        resG6 = 54;
        resH0 = 20;
        resH2 = 15;
        resH4 = 7;
        resH5 = 3;
        resH6 = 55;
        resI0 = 21;
        resI2 = 16;
        resI4 = 8;
        resI5 = 4;
        resI6 = 56;
        resJ0 = 22;
        resJ2 = 19;
        resJ3 = 1;
        resJ4 = 9;
        resJ5 = 5;
        resJ6 = 57;
        resK0 = 23;
        resK1 = 1;
        resK2 = 20;
        resK3 = 2;
        resK5 = 6;
        resK6 = 58;
        // The bare-letter fields count upward from here: resL = 1, resM = 2 and so on to resZ =
        // 15. Later, resm = 1 through rest = 8, and resx = 1 with resy = 2, start again from 1.
        resL = 1;
        resL0 = 24;
        resL1 = 2;
        resL2 = 21;
        resL5 = 7;
        resL6 = 59;
        resM = 2;
        resM0 = 25;
        resM4 = 2;
        resM5 = 8;
        resM6 = 60;
        resN = 3;
        resN0 = 26;
        resN3 = 1;
        resN4 = 3;
        resN5 = 9;
        resN6 = 61;
        resO = 4;
        resO0 = 27;
        resO2 = 1;
        resO3 = 2;
        resO4 = 4;
        resO5 = 10;
        resO6 = 64;
        resP = 5;
        resP0 = 28;
        resP2 = 2;
        resP4 = 5;
        resP5 = 11;
        resP6 = 65;
        resQ = 6;
        resQ0 = 29;
        resQ2 = 3;
        resQ4 = 6;
        resQ5 = 12;
        resQ6 = 66;
        resR = 7;
        resR0 = 30;
        resR5 = 13;
        resR6 = 67;
        resS = 8;
        resS0 = 31;
        resS2 = 1;
        resS3 = 1;
        resS5 = 14;
        resS6 = 68;
        resT = 9;
        resT0 = 32;
        resT2 = 2;
        resT3 = 2;
        resT5 = 15;
        resT6 = 69;
        resU = 10;
        resU0 = 33;
        resU2 = 3;
        resU3 = 3;
        resU5 = 16;
        resU6 = 70;
        resV = 11;
        resV0 = 34;
        resV2 = 4;
        resV3 = 4;
        resV4 = 1;
        resV5 = 17;
        resV6 = 71;
        resW = 12;
        resW0 = 35;
        resW2 = 5;
        resW4 = 2;
        resW5 = 18;
        resW6 = 72;
        resX = 13;
        resX0 = 36;
        resX2 = 7;
        resX4 = 3;
        resX5 = 19;
        resX6 = 73;
        resY = 14;
        resY0 = 37;
        resY2 = 8;
        resY4 = 4;
        resY5 = 20;
        resZ = 15;
        resZ0 = 39;
        resZ2 = 9;
        resZ4 = 5;
        resZ5 = 21;
        // resa0 = 16 holds the same value as resD0 above, and resa0 through resg0 go 16, 17, 18,
        // 19, 20, 21, 23. Two fields with the same suffix digit can therefore hold equal values.
        resa0 = 16;
        resa1 = 40;
        resa3 = 10;
        resa5 = 6;
        resa6 = 22;
        resa7 = 1;
        resb0 = 17;
        resb1 = 41;
        resb5 = 7;
        resb6 = 23;
        resb7 = 2;
        resc0 = 18;
        resc5 = 8;
        resc6 = 24;
        resd0 = 19;
        resd3 = 1;
        resd5 = 9;
        resd6 = 25;
        rese0 = 20;
        rese2 = 1;
        rese3 = 2;
        rese6 = 26;
        resf0 = 21;
        resf2 = 2;
        resf3 = 3;
        resf6 = 27;
        resg0 = 23;
        resg1 = 1;
        resg2 = 3;
        resg3 = 4;
        resg6 = 28;
        resh2 = 4;
        resh3 = 5;
        resh6 = 29;
        resi3 = 6;
        resi6 = 30;
        resj1 = 1;
        resj3 = 7;
        resj6 = 31;
        resk1 = 2;
        resk3 = 8;
        resk6 = 32;
        resl2 = 1;
        resl3 = 9;
        resl6 = 33;
        resm = 1;
        resm2 = 2;
        resm6 = 34;
        resn = 2;
        resn2 = 3;
        resn6 = 35;
        reso = 3;
        reso2 = 4;
        reso6 = 36;
        resp = 4;
        // resp0 = 1 opens the lowercase suffix-0 group, followed by resq0 = 3, resr0 = 4 and so on
        // up to resz0 = 12. That group continues into the uppercase fields, since resA0 = 13 is
        // assigned near the top of this block.
        resp0 = 1;
        resp2 = 5;
        resp3 = 1;
        resp5 = 1;
        resp6 = 37;
        resq = 5;
        resq0 = 3;
        resq2 = 6;
        resq3 = 2;
        resq5 = 2;
        resq6 = 38;
        resr = 6;
        resr0 = 4;
        resr3 = 3;
        resr5 = 3;
        resr6 = 39;
        ress = 7;
        ress0 = 5;
        ress3 = 4;
        ress5 = 4;
        ress6 = 40;
        rest = 8;
        rest0 = 6;
        rest2 = 1;
        rest3 = 6;
        rest5 = 5;
        rest6 = 41;
        // From resu0 to resw6 the fields are assigned in groups of five by letter. Within each
        // group the suffix-0, suffix-2, suffix-3 and suffix-5 values each rise by one per letter:
        // resu3 = 7, resv3 = 8, resw3 = 9, resx3 = 10.
        resu0 = 7;
        resu2 = 2;
        resu3 = 7;
        resu5 = 6;
        resu6 = 42;
        resv0 = 8;
        resv2 = 3;
        resv3 = 8;
        resv5 = 7;
        resv6 = 43;
        resw0 = 9;
        resw2 = 4;
        resw3 = 9;
        resw5 = 8;
        resw6 = 44;
        resx = 1;
        resx0 = 10;
        resx2 = 5;
        resx3 = 10;
        resx5 = 9;
        resx6 = 45;
        resy = 2;
        resy0 = 11;
        resy2 = 6;
        resy5 = 10;
        resy6 = 46;
        // The last assignments in the class. After this line, class initialization is complete,
        // and every field assigned in either block holds the value written here until some caller
        // reassigns it.
        resz0 = 12;
        resz2 = 7;
        resz5 = 12;
        resz6 = 47;
    }

}
