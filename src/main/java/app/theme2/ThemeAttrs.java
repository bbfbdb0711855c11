/*
 * Holds public constants that are set once, when the class is initialized: int fields that give
 * zero-based positions and int arrays of ids. The static block assigns every position first and
 * then builds every array, and no statement reads another field. Each array lists its ids in
 * ascending order, and one id often appears in several arrays at different positions. A caller
 * reads one array and one position and uses the position to pick an entry. Nothing in the class
 * ties a position field to a particular array, so whoever reads them must keep that pairing right.
 */
package app.theme2;

/**
 * Styleable attribute arrays (framework and app attribute ids) and the indices of attributes within them.
 */
public abstract class ThemeAttrs {
    /**
     * Every index field is a blank final, so Java requires the static block below to assign each
     * one exactly once, and a missing or doubled assignment will not compile. The values come from
     * that block and not from initializers, so they are not compile-time constants. Other classes
     * read them at run time instead of inlining them, and the first such read runs the static
     * block. A position reaches an entry only if it is below the length of the array it is used
     * with; otherwise Java throws ArrayIndexOutOfBoundsException.
     */
    public static final int indexA, indexA0, indexA1, indexA2, indexA3, indexA5, indexA6;
    public static final int indexB, indexB0, indexB1, indexB2, indexB3, indexB5, indexB6;
    /**
     * The naming pattern has holes. This row has no indexC1, and later rows lack indexJ3, indexK3,
     * indexN4 and indexN5, among others, so a name built from the pattern may not be declared.
     */
    public static final int indexC, indexC0, indexC2, indexC3, indexC5, indexC6;
    public static final int indexD, indexD0, indexD1, indexD2, indexD3, indexD4, indexD5, indexD6;
    public static final int indexE, indexE0, indexE1, indexE2, indexE3, indexE4, indexE5, indexE6;
    public static final int indexF, indexF0, indexF1, indexF2, indexF3, indexF4, indexF5, indexF6;
    public static final int indexG, indexG0, indexG1, indexG2, indexG3, indexG4, indexG5, indexG6;
    public static final int indexH, indexH0, indexH1, indexH2, indexH3, indexH4, indexH5, indexH6;
    public static final int indexI, indexI0, indexI1, indexI2, indexI3, indexI4, indexI5, indexI6;
    public static final int indexJ, indexJ0, indexJ1, indexJ2, indexJ4, indexJ5, indexJ6;
    public static final int indexK, indexK0, indexK1, indexK2, indexK4, indexK5, indexK6;
    public static final int indexL, indexL0, indexL1, indexL2, indexL3, indexL4, indexL5, indexL6;
    public static final int indexM, indexM0, indexM1, indexM2, indexM3, indexM4, indexM5, indexM6;
    public static final int indexN, indexN0, indexN1, indexN2, indexN3, indexN6;
    public static final int indexO, indexO0, indexO1, indexO2, indexO3, indexO5, indexO6;
    public static final int indexP, indexP0, indexP1, indexP2, indexP4, indexP6;
    public static final int indexQ, indexQ0, indexQ1, indexQ3, indexQ4, indexQ5, indexQ6;
    public static final int indexR, indexR0, indexR1, indexR2, indexR3, indexR4, indexR5, indexR6;
    /**
     * The bare-letter names stop at indexR. indexS through indexV have only suffixed forms, and
     * the bare-letter names resume at indexW, whose value restarts at 0.
     */
    public static final int indexS0, indexS2, indexS4, indexS5, indexS6;
    public static final int indexT0, indexT1, indexT2, indexT3, indexT4, indexT5, indexT6;
    public static final int indexU0, indexU2, indexU3, indexU5, indexU6;
    public static final int indexV0, indexV2, indexV5, indexV6;
    public static final int indexW, indexW0, indexW2, indexW3, indexW5, indexW6;
    public static final int indexX, indexX0, indexX1, indexX3, indexX4, indexX5, indexX6;
    public static final int indexY, indexY0, indexY1, indexY2, indexY4, indexY5, indexY6;
    public static final int indexZ, indexZ0, indexZ1, indexZ2, indexZ4, indexZ5, indexZ6;
    /**
     * The lower-case rows reuse the same suffixes and add a 7 suffix. indexLowerA, indexLowerK,
     * indexLowerL and indexLowerP have no bare form.
     */
    public static final int indexLowerA0, indexLowerA1, indexLowerA3, indexLowerA4, indexLowerA5, indexLowerA6, indexLowerA7;
    public static final int indexLowerB, indexLowerB0, indexLowerB1, indexLowerB3, indexLowerB4, indexLowerB5, indexLowerB6, indexLowerB7;
    public static final int indexLowerC, indexLowerC0, indexLowerC1, indexLowerC4, indexLowerC5, indexLowerC6, indexLowerC7;
    public static final int indexLowerD, indexLowerD0, indexLowerD1, indexLowerD3, indexLowerD4, indexLowerD5, indexLowerD6, indexLowerD7;
    public static final int indexLowerE, indexLowerE0, indexLowerE1, indexLowerE2, indexLowerE3, indexLowerE4, indexLowerE5, indexLowerE6, indexLowerE7;
    public static final int indexLowerF, indexLowerF0, indexLowerF1, indexLowerF2, indexLowerF3, indexLowerF5, indexLowerF6, indexLowerF7;
    public static final int indexLowerG, indexLowerG0, indexLowerG1, indexLowerG2, indexLowerG3, indexLowerG4, indexLowerG5, indexLowerG6, indexLowerG7;
    public static final int indexLowerH, indexLowerH0, indexLowerH1, indexLowerH2, indexLowerH3, indexLowerH4, indexLowerH6, indexLowerH7;
    public static final int indexLowerI, indexLowerI0, indexLowerI1, indexLowerI2, indexLowerI3, indexLowerI4, indexLowerI5, indexLowerI6, indexLowerI7;
    public static final int indexLowerJ, indexLowerJ0, indexLowerJ1, indexLowerJ3, indexLowerJ6, indexLowerJ7;
    public static final int indexLowerK0, indexLowerK1, indexLowerK3, indexLowerK6, indexLowerK7;
    public static final int indexLowerL0, indexLowerL1, indexLowerL2, indexLowerL3, indexLowerL4, indexLowerL6;
    public static final int indexLowerM, indexLowerM0, indexLowerM2, indexLowerM4, indexLowerM5, indexLowerM6, indexLowerM7;
    public static final int indexLowerN, indexLowerN0, indexLowerN2, indexLowerN3, indexLowerN4, indexLowerN5, indexLowerN6, indexLowerN7;
    public static final int indexLowerO, indexLowerO0, indexLowerO2, indexLowerO3, indexLowerO4, indexLowerO5, indexLowerO6, indexLowerO7;
    public static final int indexLowerP0, indexLowerP1, indexLowerP2, indexLowerP3, indexLowerP4, indexLowerP5, indexLowerP6;
    public static final int indexLowerQ, indexLowerQ0, indexLowerQ1, indexLowerQ2, indexLowerQ3, indexLowerQ5, indexLowerQ6;
    public static final int indexLowerR, indexLowerR0, indexLowerR2, indexLowerR3, indexLowerR5, indexLowerR6;
    public static final int indexLowerS, indexLowerS0, indexLowerS1, indexLowerS3, indexLowerS5, indexLowerS6;
    public static final int indexLowerT, indexLowerT0, indexLowerT1, indexLowerT2, indexLowerT3, indexLowerT5, indexLowerT6;
    public static final int indexLowerU, indexLowerU1, indexLowerU2, indexLowerU3, indexLowerU5, indexLowerU6;
    public static final int indexLowerV, indexLowerV0, indexLowerV2, indexLowerV3, indexLowerV4, indexLowerV5, indexLowerV6;
    public static final int indexLowerW, indexLowerW2, indexLowerW3, indexLowerW5, indexLowerW6;
    public static final int indexLowerX, indexLowerX0, indexLowerX2, indexLowerX5, indexLowerX6;
    public static final int indexLowerY, indexLowerY0, indexLowerY2, indexLowerY5, indexLowerY6;
    public static final int indexLowerZ, indexLowerZ0, indexLowerZ2, indexLowerZ3, indexLowerZ4, indexLowerZ5, indexLowerZ6;

    /**
     * Each array holds its ids in ascending order, so the eight-digit values come before the
     * ten-digit ones. One id can sit at different positions in different arrays: 2130969054 is at
     * position 3 in attrsA but at position 2 in attrsUpperT. A position therefore means something
     * only for the array it was worked out against. Lengths run from one entry (attrsUpperS1,
     * attrsU4, attrsX4, attrsY4, attrsH5, attrsJ5, attrsUpperN5) to 75 (attrsUpperP5).
     */
    public static final int[] attrsA, attrsK, attrsL, attrsP, attrsUpperS, attrsUpperT, attrsUpperU,
            attrsUpperV, attrsU0, attrsW0,
            attrsM1, attrsN1, attrsO1,
            attrsR1, attrsV1, attrsW1,
            attrsX1, attrsY1, attrsZ1,
            attrsUpperC1, attrsUpperS1, attrsUpperU1, attrsUpperV1, attrsUpperW1,
            attrsA2, attrsB2, attrsC2, attrsD2, attrsJ2, attrsK2, attrsS2, attrsUpperQ2, attrsUpperX2,
            attrsC3, attrsM3, attrsX3, attrsY3,
            attrsUpperJ3, attrsUpperK3, attrsUpperP3, attrsUpperS3, attrsUpperV3, attrsUpperY3, attrsUpperZ3,
            attrsF4, attrsJ4, attrsK4, attrsQ4, attrsR4, attrsS4, attrsT4, attrsU4, attrsW4, attrsX4, attrsY4,
            attrsUpperA4, attrsUpperB4, attrsUpperC4, attrsUpperN4, attrsUpperO4, attrsUpperU4, attrsUpperV4, attrsUpperW4,
            attrsH5, attrsJ5, attrsK5, attrsL5, attrsUpperN5, attrsUpperP5,
            attrsL7, attrsP7;

    static {
        // No assignment in this block reads another field, so reordering the statements would
        // change no value. indexA = 10 through indexR = 27 step up by one per letter, so indexR
        // needs an array of at least 28 entries.
        indexA = 10;
        // indexA0 through indexZ0 run unbroken from 3 to 28. The lower-case suffix-0 names run
        // from 4 at indexLowerA0 to 22 at indexLowerS0 and jump to 24 at indexLowerT0.
        // indexLowerV0 and indexLowerX0 then both take 0.
        indexA0 = 3;
        // Names that share a suffix restart at zero more than once: indexA1, indexD1, indexT1,
        // indexX1, indexLowerP1 and indexLowerS1 all equal 0. The suffix alone therefore does not
        // show which names form one run.
        indexA1 = 0;
        indexA2 = 7;
        indexA3 = 1;
        // indexA5 through indexM5 hold 14 to 26. indexO5 and indexQ5 then both take 0, and the run
        // goes on from indexR5 = 1 to indexZ5 = 9.
        indexA5 = 14;
        // The suffix-6 names form one unbroken sequence. indexLowerA6 to indexLowerZ6 take 10 to
        // 35, and indexA6 to indexZ6 take 36 to 61. The largest, indexZ6 = 61, needs at least 62
        // entries, and attrsUpperP5 is the only array below that long.
        indexA6 = 36;
        indexB = 11;
        indexB0 = 4;
        indexB1 = 1;
        indexB2 = 8;
        indexB3 = 2;
        indexB5 = 15;
        indexB6 = 37;
        indexC = 12;
        indexC0 = 5;
        indexC2 = 9;
        indexC3 = 3;
        indexC5 = 16;
        indexC6 = 38;
        indexD = 13;
        indexD0 = 6;
        indexD1 = 0;
        indexD2 = 10;
        indexD3 = 4;
        // indexD4 through indexM4 count 0 to 9, one step per letter.
        indexD4 = 0;
        indexD5 = 17;
        indexD6 = 39;
        indexE = 14;
        indexE0 = 7;
        indexE1 = 1;
        indexE2 = 11;
        indexE3 = 6;
        indexE4 = 1;
        indexE5 = 18;
        indexE6 = 40;
        indexF = 15;
        indexF0 = 8;
        indexF1 = 2;
        indexF2 = 12;
        indexF3 = 7;
        indexF4 = 2;
        indexF5 = 19;
        indexF6 = 41;
        indexG = 16;
        indexG0 = 9;
        indexG1 = 3;
        indexG2 = 13;
        indexG3 = 8;
        indexG4 = 3;
        indexG5 = 20;
        indexG6 = 42;
        indexH = 17;
        indexH0 = 10;
        indexH1 = 4;
        indexH2 = 14;
        indexH3 = 9;
        indexH4 = 4;
        indexH5 = 21;
        indexH6 = 43;
        indexI = 18;
        indexI0 = 11;
        indexI1 = 5;
        indexI2 = 15;
        indexI3 = 10;
        indexI4 = 5;
        indexI5 = 22;
        indexI6 = 44;
        indexJ = 19;
        indexJ0 = 12;
        indexJ1 = 6;
        indexJ2 = 16;
        indexJ4 = 6;
        indexJ5 = 23;
        indexJ6 = 45;
        indexK = 20;
        indexK0 = 13;
        indexK1 = 7;
        indexK2 = 17;
        indexK4 = 7;
        indexK5 = 24;
        indexK6 = 46;
        indexL = 21;
        indexL0 = 14;
        indexL1 = 8;
        indexL2 = 18;
        indexL3 = 0;
        indexL4 = 8;
        indexL5 = 25;
        indexL6 = 47;
        indexM = 22;
        indexM0 = 15;
        indexM1 = 9;
        indexM2 = 19;
        indexM3 = 1;
        indexM4 = 9;
        indexM5 = 26;
        indexM6 = 48;
        indexN = 23;
        indexN0 = 16;
        indexN1 = 10;
        // indexA2 through indexM2 hold 7 to 19, and indexN2 jumps to 21, so no name in this run
        // holds position 20.
        indexN2 = 21;
        indexN3 = 2;
        indexN6 = 49;
        indexO = 24;
        indexO0 = 17;
        indexO1 = 11;
        indexO2 = 22;
        indexO3 = 3;
        indexO5 = 0;
        indexO6 = 50;
        indexP = 25;
        indexP0 = 18;
        indexP1 = 12;
        indexP2 = 23;
        indexP4 = 2;
        indexP6 = 51;
        indexQ = 26;
        indexQ0 = 19;
        // indexQ1 jumps to 15 from indexP1 = 12, so positions 13 and 14 have no name in this
        // suffix-1 run.
        indexQ1 = 15;
        indexQ3 = 0;
        indexQ4 = 3;
        indexQ5 = 0;
        indexQ6 = 52;
        indexR = 27;
        indexR0 = 20;
        indexR1 = 16;
        indexR2 = 0;
        indexR3 = 1;
        indexR4 = 4;
        indexR5 = 1;
        indexR6 = 53;
        indexS0 = 21;
        indexS2 = 1;
        indexS4 = 5;
        indexS5 = 2;
        indexS6 = 54;
        indexT0 = 22;
        indexT1 = 0;
        indexT2 = 2;
        indexT3 = 0;
        indexT4 = 6;
        indexT5 = 3;
        indexT6 = 55;
        indexU0 = 23;
        indexU2 = 3;
        indexU3 = 1;
        indexU5 = 4;
        indexU6 = 56;
        indexV0 = 24;
        indexV2 = 4;
        indexV5 = 5;
        indexV6 = 57;
        // The bare-letter values restart here. indexW to indexZ take 0 to 3, indexLowerB to
        // indexLowerJ take 0 to 8, indexLowerM to indexLowerO take 0 to 2, and indexLowerQ to
        // indexLowerZ take 0 to 9.
        indexW = 0;
        indexW0 = 25;
        indexW2 = 5;
        indexW3 = 0;
        indexW5 = 6;
        indexW6 = 58;
        indexX = 1;
        indexX0 = 26;
        indexX1 = 0;
        indexX3 = 1;
        indexX4 = 0;
        indexX5 = 7;
        indexX6 = 59;
        indexY = 2;
        indexY0 = 27;
        indexY1 = 1;
        indexY2 = 0;
        indexY4 = 1;
        indexY5 = 8;
        indexY6 = 60;
        indexZ = 3;
        indexZ0 = 28;
        indexZ1 = 2;
        indexZ2 = 2;
        indexZ4 = 2;
        indexZ5 = 9;
        indexZ6 = 61;
        indexLowerA0 = 4;
        indexLowerA1 = 29;
        indexLowerA3 = 4;
        indexLowerA4 = 0;
        indexLowerA5 = 3;
        indexLowerA6 = 10;
        // The suffix-7 names carry on past indexZ6: indexLowerA7 is 62, and indexLowerB7 through
        // indexLowerK7 take 65 to 74, leaving 63 and 64 unnamed. indexLowerK7 = 74 is the last
        // position of a 75-entry array. indexLowerM7 to indexLowerO7 restart at 0.
        indexLowerA7 = 62;
        indexLowerB = 0;
        indexLowerB0 = 5;
        indexLowerB1 = 30;
        indexLowerB3 = 7;
        indexLowerB4 = 1;
        indexLowerB5 = 4;
        indexLowerB6 = 11;
        indexLowerB7 = 65;
        indexLowerC = 1;
        indexLowerC0 = 6;
        indexLowerC1 = 31;
        indexLowerC4 = 2;
        indexLowerC5 = 5;
        indexLowerC6 = 12;
        indexLowerC7 = 66;
        indexLowerD = 2;
        indexLowerD0 = 7;
        indexLowerD1 = 32;
        indexLowerD3 = 1;
        indexLowerD4 = 3;
        indexLowerD5 = 6;
        indexLowerD6 = 13;
        indexLowerD7 = 67;
        indexLowerE = 3;
        indexLowerE0 = 8;
        indexLowerE1 = 33;
        indexLowerE2 = 0;
        indexLowerE3 = 2;
        indexLowerE4 = 4;
        indexLowerE5 = 7;
        indexLowerE6 = 14;
        indexLowerE7 = 68;
        indexLowerF = 4;
        indexLowerF0 = 9;
        indexLowerF1 = 34;
        indexLowerF2 = 1;
        indexLowerF3 = 3;
        indexLowerF5 = 8;
        indexLowerF6 = 15;
        indexLowerF7 = 69;
        indexLowerG = 5;
        indexLowerG0 = 10;
        indexLowerG1 = 35;
        indexLowerG2 = 2;
        indexLowerG3 = 4;
        indexLowerG4 = 0;
        indexLowerG5 = 9;
        indexLowerG6 = 16;
        indexLowerG7 = 70;
        indexLowerH = 6;
        indexLowerH0 = 11;
        indexLowerH1 = 36;
        indexLowerH2 = 3;
        indexLowerH3 = 5;
        indexLowerH4 = 1;
        indexLowerH6 = 17;
        indexLowerH7 = 71;
        indexLowerI = 7;
        indexLowerI0 = 12;
        indexLowerI1 = 37;
        indexLowerI2 = 4;
        indexLowerI3 = 7;
        indexLowerI4 = 2;
        indexLowerI5 = 0;
        indexLowerI6 = 18;
        indexLowerI7 = 72;
        indexLowerJ = 8;
        indexLowerJ0 = 13;
        // indexLowerA1 to indexLowerI1 run from 29 to 37, and indexLowerJ1 skips to 39. The run
        // ends at indexLowerL1 = 41, which needs at least 42 entries, and only attrsW0 (42) and
        // attrsUpperP5 (75) are that long.
        indexLowerJ1 = 39;
        indexLowerJ3 = 8;
        indexLowerJ6 = 19;
        indexLowerJ7 = 73;
        indexLowerK0 = 14;
        indexLowerK1 = 40;
        indexLowerK3 = 9;
        indexLowerK6 = 20;
        indexLowerK7 = 74;
        indexLowerL0 = 15;
        indexLowerL1 = 41;
        indexLowerL2 = 0;
        indexLowerL3 = 10;
        indexLowerL4 = 0;
        indexLowerL6 = 21;
        indexLowerM = 0;
        indexLowerM0 = 16;
        indexLowerM2 = 1;
        indexLowerM4 = 1;
        indexLowerM5 = 0;
        indexLowerM6 = 22;
        indexLowerM7 = 0;
        indexLowerN = 1;
        indexLowerN0 = 17;
        indexLowerN2 = 2;
        indexLowerN3 = 0;
        indexLowerN4 = 2;
        indexLowerN5 = 1;
        indexLowerN6 = 23;
        indexLowerN7 = 1;
        indexLowerO = 2;
        indexLowerO0 = 18;
        indexLowerO2 = 3;
        indexLowerO3 = 1;
        indexLowerO4 = 3;
        indexLowerO5 = 2;
        indexLowerO6 = 24;
        indexLowerO7 = 2;
        indexLowerP0 = 19;
        indexLowerP1 = 0;
        indexLowerP2 = 4;
        indexLowerP3 = 2;
        indexLowerP4 = 4;
        indexLowerP5 = 3;
        indexLowerP6 = 25;
        indexLowerQ = 0;
        indexLowerQ0 = 20;
        indexLowerQ1 = 1;
        indexLowerQ2 = 5;
        indexLowerQ3 = 3;
        indexLowerQ5 = 4;
        indexLowerQ6 = 26;
        indexLowerR = 1;
        indexLowerR0 = 21;
        indexLowerR2 = 6;
        indexLowerR3 = 4;
        indexLowerR5 = 5;
        indexLowerR6 = 27;
        indexLowerS = 2;
        indexLowerS0 = 22;
        indexLowerS1 = 0;
        indexLowerS3 = 5;
        indexLowerS5 = 6;
        indexLowerS6 = 28;
        indexLowerT = 3;
        indexLowerT0 = 24;
        indexLowerT1 = 1;
        indexLowerT2 = 0;
        indexLowerT3 = 6;
        indexLowerT5 = 7;
        indexLowerT6 = 29;
        indexLowerU = 4;
        indexLowerU1 = 2;
        indexLowerU2 = 1;
        indexLowerU3 = 7;
        indexLowerU5 = 8;
        indexLowerU6 = 30;
        indexLowerV = 5;
        indexLowerV0 = 0;
        indexLowerV2 = 2;
        indexLowerV3 = 8;
        indexLowerV4 = 0;
        indexLowerV5 = 9;
        indexLowerV6 = 31;
        indexLowerW = 6;
        indexLowerW2 = 3;
        indexLowerW3 = 9;
        indexLowerW5 = 10;
        indexLowerW6 = 32;
        indexLowerX = 7;
        indexLowerX0 = 0;
        indexLowerX2 = 4;
        indexLowerX5 = 11;
        indexLowerX6 = 33;
        indexLowerY = 8;
        indexLowerY0 = 1;
        indexLowerY2 = 5;
        indexLowerY5 = 12;
        indexLowerY6 = 34;
        indexLowerZ = 9;
        indexLowerZ0 = 2;
        indexLowerZ2 = 6;
        indexLowerZ3 = 0;
        indexLowerZ4 = 0;
        indexLowerZ5 = 13;
        indexLowerZ6 = 35;
        attrsA = new int[]{16842964, 16843919, 16844096, 2130969054, 2130969084, 2130969384, 2130969385, 2130969386,
                2130969786};
        attrsK = new int[]{2130969777, 2130969778, 2130969782, 2130969783};
        attrsL = new int[]{2130969380, 2130969381, 2130969382};
        attrsP = new int[]{2130968646, 2130968658, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676,
                2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685,
                2130968686, 2130968687, 2130968688, 2130969224, 2130969225, 2130969308, 2130969477, 2130969482,
                2130969565, 2130969567, 2130970043, 2130970044};
        attrsUpperS = new int[]{16843065, 2130969209, 2130969248, 2130969251, 2130969256, 2130969493, 2130969714, 2130969716,
                2130969992, 2130969995, 2130970012, 2130970054, 2130970060, 2130970062, 2130970063, 2130970064};
        attrsUpperT = new int[]{2130968619, 2130968667, 2130969054, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122,
                2130969123, 2130969124, 2130969213, 2130969489, 2130969558, 2130969582, 2130969584, 2130969585,
                2130969651};
        attrsUpperU = new int[]{16843072, 2130968915, 2130969271, 2130969690, 2130969701};
        attrsUpperV = new int[]{16843039, 16843040, 16843840, 2130968667, 2130968695, 2130968696, 2130968697, 2130968698,
                2130968699, 2130968700, 2130968702, 2130968703, 2130968704, 2130968705, 2130969193, 2130969414,
                2130969415, 2130969416, 2130969582, 2130969584, 2130969585, 2130969589, 2130969690, 2130969701,
                2130969713};
        // Eleven consecutive ids, so the entry at position p equals 2130968756 + p for p from 0 to
        // 10.
        attrsU0 = new int[]{2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763,
                2130968764, 2130968765, 2130968766};
        attrsW0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968777, 2130968778,
                2130968782, 2130968783, 2130968786, 2130968787, 2130968788, 2130968790, 2130968791, 2130968792,
                2130968793, 2130968794, 2130968795, 2130968796, 2130968801, 2130968802, 2130968803, 2130968805,
                2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130969072,
                2130969210, 2130969228, 2130969233, 2130969655, 2130969690, 2130969701, 2130969719, 2130969909,
                2130969924};
        attrsM1 = new int[]{2130968776, 2130968797, 2130968798, 2130968799, 2130969687, 2130969731, 2130969732};
        attrsN1 = new int[]{2130969247, 2130969250, 2130969252, 2130969254, 2130969255};
        attrsO1 = new int[]{2130968817, 2130968820};
        attrsR1 = new int[]{2130968818, 2130969448, 2130969688};
        attrsV1 = new int[]{2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968956, 2130969095,
                2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103,
                2130969104, 2130969105, 2130969117, 2130969187, 2130969481, 2130969676, 2130969678, 2130969787,
                2130969798, 2130969800, 2130969961, 2130969963, 2130969964, 2130969971, 2130969972, 2130969975,
                2130969978};
        attrsW1 = new int[]{2130969318, 2130969319};
        attrsX1 = new int[]{2130968667, 2130969582, 2130969589};
        attrsY1 = new int[]{2130968832, 2130969054, 2130969107, 2130969108, 2130969210, 2130969719, 2130969723};
        attrsZ1 = new int[]{2130968693, 2130968694};
        attrsUpperC1 = new int[]{16842766, 2130968667, 2130968668, 2130968709, 2130969054, 2130969072, 2130969125, 2130969126,
                2130969210, 2130969226, 2130969480, 2130969623, 2130969655, 2130969690, 2130969701, 2130969719,
                2130970039};
        // The only id here, 2130968693, is also the first entry of attrsZ1. With one entry, only
        // position 0 is in range.
        attrsUpperS1 = new int[]{2130968693};
        attrsUpperU1 = new int[]{2130968667, 2130969412, 2130969414, 2130969415, 2130969416};
        attrsUpperV1 = new int[]{2130969221, 2130969389};
        attrsUpperW1 = new int[]{16843017, 16843264, 2130969189};
        attrsA2 = new int[]{2130969412, 2130969414, 2130969415, 2130969416, 2130969582, 2130969584, 2130969585, 2130969587,
                2130969589};
        attrsB2 = new int[]{2130969246, 2130969253, 2130970008, 2130970010, 2130970011};
        attrsC2 = new int[]{2130968923, 2130968924, 2130968939, 2130969251, 2130969255};
        attrsD2 = new int[]{2130968660, 2130968661, 2130968662, 2130968663, 2130968667};
        attrsJ2 = new int[]{2130969417, 2130969418, 2130969419, 2130969420, 2130969421, 2130969422};
        attrsK2 = new int[]{16843296, 16843916, 2130969046, 2130969726, 2130969727, 2130969728, 2130969729};
        attrsS2 = new int[]{16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968667, 2130968668,
                2130968966, 2130969054, 2130969227, 2130969229, 2130969231, 2130969232, 2130969234, 2130969235,
                2130969575, 2130969655, 2130969690, 2130969701, 2130969789, 2130969790, 2130969977};
        attrsUpperQ2 = new int[]{16842766, 16843027, 2130968743, 2130969258, 2130969690, 2130969701};
        attrsUpperX2 = new int[]{16842766, 16843027, 2130968775, 2130969258, 2130969687, 2130969690, 2130969701, 2130969732};
        attrsC3 = new int[]{16843277, 2130968667, 2130969004, 2130969005, 2130969006, 2130969007, 2130969564, 2130969638,
                2130970076, 2130970077, 2130970078};
        attrsM3 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969268, 2130969282, 2130969283, 2130969290,
                2130969291, 2130969296};
        attrsX3 = new int[]{16843237, 2130968751, 2130968777, 2130968779, 2130968780, 2130968781, 2130968782, 2130969655,
                2130969690, 2130969701, 2130969779, 2130969789, 2130969790};
        attrsY3 = new int[]{16843015, 2130968735, 2130968737, 2130968739, 2130968740, 2130968746, 2130968767, 2130968784,
                2130969073, 2130969080, 2130970041};
        attrsUpperJ3 = new int[]{2130969780, 2130969781};
        attrsUpperK3 = new int[]{2130969021, 2130969023, 2130969024, 2130969026, 2130969310};
        attrsUpperP3 = new int[]{2130968746, 2130970041};
        // This pair, 2130969690 then 2130969701, also appears side by side in many longer arrays,
        // such as attrsW0, attrsS2, attrsT4 and attrsUpperP5, at a different position in each.
        attrsUpperS3 = new int[]{2130969690, 2130969701};
        attrsUpperV3 = new int[]{2130969003, 2130969788};
        attrsUpperY3 = new int[]{2130969936, 2130969937, 2130969938, 2130969939, 2130969997, 2130969998, 2130969999};
        attrsUpperZ3 = new int[]{16843958, 16844144, 16844159, 2130969183, 2130969388};
        // 16844159 and 2130969388 are at positions 1 and 2 here but at positions 2 and 4 in
        // attrsUpperZ3, which shows that a shared id does not share its position.
        attrsF4 = new int[]{16842804, 16844159, 2130969388};
        attrsJ4 = new int[]{2130968667, 2130968819, 2130969299};
        attrsK4 = new int[]{2130969409, 2130969411, 2130969558, 2130969799, 2130969962};
        attrsQ4 = new int[]{16843093, 16843097, 16843173, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089,
                2130969092, 2130969106, 2130969413, 2130969690};
        attrsR4 = new int[]{2130968614, 2130968667, 2130969054, 2130969222, 2130969223, 2130969230, 2130969266, 2130969267,
                2130969269, 2130969272, 2130969274, 2130969275, 2130969279, 2130969280, 2130969281, 2130969293,
                2130969294, 2130969295, 2130969296, 2130969303, 2130969304, 2130969307, 2130969486, 2130969488};
        attrsS4 = new int[]{2130968831, 2130968948, 2130969084, 2130969091, 2130969093, 2130969094, 2130969202, 2130969203,
                2130969277, 2130969289, 2130969490, 2130969582, 2130969587, 2130969589, 2130969679, 2130969690,
                2130969701, 2130969796};
        attrsT4 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968712, 2130969023, 2130969024, 2130969044,
                2130969054, 2130969069, 2130969202, 2130969267, 2130969270, 2130969273, 2130969274, 2130969275,
                2130969276, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287,
                2130969288, 2130969292, 2130969294, 2130969296, 2130969297, 2130969488, 2130969690, 2130969701,
                2130969775, 2130969792, 2130969793, 2130969794, 2130969795, 2130969986};
        // The only id here, 2130969448, is also at position 1 of attrsR1.
        attrsU4 = new int[]{2130969448};
        attrsW4 = new int[]{2130969494, 2130970042};
        attrsX4 = new int[]{2130969260};
        attrsY4 = new int[]{2130968701};
        attrsUpperA4 = new int[]{16842804, 16843039, 16843087, 16843088, 2130968667, 2130969009, 2130969011, 2130969054,
                2130969188, 2130969211, 2130969384, 2130969385, 2130969558, 2130969789, 2130969790, 2130969904,
                2130969960};
        attrsUpperB4 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968631, 2130968632,
                2130968649, 2130968656, 2130968667, 2130968821, 2130968914, 2130969010, 2130969194, 2130969202,
                2130969211, 2130969236, 2130969311, 2130969633, 2130969634, 2130969680, 2130969681, 2130969682,
                2130969797, 2130969807, 2130970040, 2130970052};
        attrsUpperC4 = new int[]{2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968967, 2130968968, 2130968969,
                2130968970, 2130968971};
        attrsUpperN4 = new int[]{2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130969690,
                2130969701, 2130969789, 2130969790};
        // Matches attrsUpperV in its first five entries, so positions 0 to 4 pick the same ids in
        // both arrays. From position 5 on, the two differ.
        attrsUpperO4 = new int[]{16843039, 16843040, 16843840, 2130968667, 2130968695, 2130968960, 2130969690, 2130969701};
        attrsUpperU4 = new int[]{16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968768, 2130969199, 2130969200,
                2130969302, 2130969305, 2130969495, 2130969933, 2130969934, 2130969935, 2130969940, 2130969941,
                2130969942, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969954, 2130969955,
                2130969956, 2130969957, 2130969992, 2130969993, 2130969994, 2130969996, 2130970000, 2130970001,
                2130970002, 2130970003, 2130970004, 2130970005, 2130970006, 2130970007, 2130970009, 2130970011};
        attrsUpperV4 = new int[]{2130969735, 2130969736, 2130969737};
        attrsUpperW4 = new int[]{16843039, 2130968612, 2130968637, 2130968664, 2130968667, 2130968668, 2130969054, 2130969475,
                2130969690, 2130969701};
        attrsH5 = new int[]{2130970065};
        attrsJ5 = new int[]{2130970041};
        attrsK5 = new int[]{16842754, 16842994, 16843087};
        // Steps by one from 2130969813 at position 0 to 2130969834 at position 21. It then skips
        // 2130969835, so position 22 holds 2130969836 and no longer equals the first entry plus
        // the position.
        attrsL5 = new int[]{2130969813, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820,
                2130969821, 2130969822, 2130969823, 2130969824, 2130969825, 2130969826, 2130969827, 2130969828,
                2130969829, 2130969830, 2130969831, 2130969832, 2130969833, 2130969834, 2130969836, 2130969837,
                2130969839, 2130969840, 2130969841};
        attrsUpperN5 = new int[]{2130969914};
        // At 75 entries, positions 0 to 74, this is the longest array. It is the only one here
        // that can take positions above 41, such as indexZ6 = 61 or indexLowerK7 = 74.
        attrsUpperP5 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968718, 2130968719,
                2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727,
                2130968728, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968988,
                2130968989, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067,
                2130969068, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969081,
                2130969082, 2130969090, 2130969205, 2130969206, 2130969207, 2130969208, 2130969214, 2130969215,
                2130969216, 2130969217, 2130969218, 2130969593, 2130969594, 2130969595, 2130969596, 2130969597,
                2130969608, 2130969609, 2130969610, 2130969618, 2130969619, 2130969620, 2130969690, 2130969701,
                2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969804,
                2130969805, 2130969806};
        // 16842804 opens attrsL7 and attrsP7, as it does attrsW0, attrsF4, attrsUpperA4 and
        // attrsUpperB4. It is the smallest value in each of these ascending arrays, so it always
        // sits at position 0.
        attrsL7 = new int[]{16842804, 2130969070, 2130969071};
        attrsP7 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968667, 2130969718};
    }
}
