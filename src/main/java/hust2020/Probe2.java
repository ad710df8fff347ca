/*
 * Shows the 32-bit word on its single input as one line of RISC-V assembly text inside a probe
 * box. propagate keeps the most recent input in a StateData object attached to each placed
 * instance and asks for a repaint only when that value changes. paintInstance reads the value back
 * through getValue, cuts it into opcode, register, function and immediate fields, and picks a
 * mnemonic through nested switches on op, funct3, funct7 or imm12. reg turns 5-bit register
 * numbers into ABI names for the text, and a zero word is shown in red with its own label.
 */
package hust2020;

import com.cburch.logisim.data.Bounds;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.instance.InstanceData;
import com.cburch.logisim.instance.InstanceFactory;
import com.cburch.logisim.instance.InstancePainter;
import com.cburch.logisim.instance.InstanceState;
import com.cburch.logisim.instance.Port;
import com.cburch.logisim.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Has no fields of its own; the value each placed probe shows is kept in the StateData attached to
 * that probe's InstanceState, so separate probes do not share a displayed word.
 */
public class Probe2 extends InstanceFactory {
    public Probe2() {
        // The string given to super is the name this factory is registered under.
        super("RiscV Probe");

        // The box spans x from -65 to 65 and y from -25 to 0 relative to the component's location,
        // so it is 130 by 25 pixels and sits just above the anchor point.
        this.setOffsetBounds(Bounds.create(-65, -25, 130, 25));
        // The single input sits at the location itself (0,0), the middle of the box's bottom edge,
        // and is 32 bits wide to carry one full instruction word.
        setPorts(new Port[]{new Port(0, 0, Port.INPUT, 32)});
    }

    /**
     * Per-instance state holding the last value seen on the port; propagate creates it on first
     * change and mutates it afterwards.
     */
    private static class StateData implements InstanceData, Cloneable {
        /**
         * NIL matches the fallback that getValue and propagate use when no StateData is attached
         * yet.
         */
        Value curValue = Value.NIL;

        /**
         * Shallow copy through Object.clone, so the copy refers to the same Value object as the
         * original.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // Not reached in practice, because the class implements Cloneable and Object.clone
                // therefore does not throw.
                return null;
            }
        }
    }

    /**
     * Reads the stored value instead of the live port, so painting shows what propagate last
     * recorded; with no attached data it yields NIL.
     */
    private static Value getValue(InstanceState state) {
        StateData data = (StateData) state.getData();
        return data == null ? Value.NIL : data.curValue;
    }

    /**
     * Records a new input and requests a repaint only when it differs from the stored one, so
     * unchanged inputs cause no redraw.
     */
    @Override
    public void propagate(InstanceState state) {
        StateData oldData = (StateData) state.getData();
        Value oldValue = oldData == null ? Value.NIL : oldData.curValue;
        // Port 0 is the only port, the 32-bit input declared in the constructor.
        Value newValue = state.getPort(0);

        // equals compares the values themselves rather than object identity, so an equal value
        // arriving as a new object counts as unchanged.
        boolean same = oldValue == null ? newValue == null
                : oldValue.equals(newValue);
        if (!same) {
            // The first differing value creates the state object and attaches it; later changes
            // reuse the same object and just overwrite curValue.
            if (oldData == null) {
                oldData = new StateData();
                oldData.curValue = newValue;
                state.setData(oldData);
            } else {
                oldData.curValue = newValue;
            }
            // Marks the instance for repaint; without this the displayed text would keep showing
            // the old instruction until something else redraws it.
            state.fireInvalidated();
        }
    }

    /**
     * Maps a register number 0 to 31 to its ABI name in index order. Any other number falls
     * through the switch and returns null, but every caller passes a field masked to 5 bits, so
     * the argument always stays within 0 to 31.
     */
    public String reg(int num) {
        String name = null;
        switch (num) {
            case 0:
                name = "zero";
                break;
            case 1:
                name = "ra";
                break;
            case 2:
                name = "sp";
                break;
            case 3:
                name = "gp";
                break;
            case 4:
                name = "tp";
                break;
            case 5:
                name = "t0";
                break;
            case 6:
                name = "t1";
                break;
            case 7:
                name = "t2";
                break;
            case 8:
                name = "s0";
                break;
            case 9:
                name = "s1";
                break;
            case 10:
                name = "a0";
                break;
            case 11:
                name = "a1";
                break;
            case 12:
                name = "a2";
                break;
            case 13:
                name = "a3";
                break;
            case 14:
                name = "a4";
                break;
            case 15:
                name = "a5";
                break;
            case 16:
                name = "a6";
                break;
            case 17:
                name = "a7";
                break;
            case 18:
                name = "s2";
                break;
            case 19:
                name = "s3";
                break;
            case 20:
                name = "s4";
                break;
            case 21:
                name = "s5";
                break;
            case 22:
                name = "s6";
                break;
            case 23:
                name = "s7";
                break;
            case 24:
                name = "s8";
                break;
            case 25:
                name = "s9";
                break;
            case 26:
                name = "s10";
                break;
            case 27:
                name = "s11";
                break;
            case 28:
                name = "t3";
                break;
            case 29:
                name = "t4";
                break;
            case 30:
                name = "t5";
                break;
            case 31:
                name = "t6";
                break;
        }
        return name;
    }

    /**
     * Maps 8, 12, 13 and 14 to named registers and builds "$" followed by the number for every
     * other input, so the result is never null.
     */
    public String c0(int num) {
        String name = null;
        switch (num) {
            case 8:
                name = "$Vaddr";
                break;
            case 12:
                name = "$Status";
                break;
            case 13:
                name = "$Cause";
                break;
            case 14:
                name = "$EPC";
                break;
            default:
                name = "$" + num;
                break;
        }
        return name;
    }

    /**
     * Decodes the stored word and draws it; the text is computed again from the state on every
     * paint.
     */
    @Override
    public void paintInstance(InstancePainter painter) {
        String text = "add";
        // The stored Value is converted to a Java int, so bit 31 of the word becomes the sign bit
        // and the right shifts below are arithmetic.
        int IR = getValue(painter).toIntValue();
        // Takes bits 2 to 6 and drops the low two bits, so the case labels below are the 7-bit
        // opcode shifted right by 2. Example: opcode 0x13 gives 0x13 >> 2 = 4, the case for the
        // immediate ALU group.
        int op = IR >> 2 & 0b11111;
        int rd = IR >> 7 & 0b11111;
        int rs1 = IR >> 15 & 0b11111;
        int rs2 = IR >> 20 & 0b11111;
        int funct3 = IR >> 12 & 0b111;
        int funct7 = IR >> 25 & 0b1111111;

        // The arithmetic shift sign-extends bit 31. Example: 0xFFF00093 gives I_imm = -1 and
        // 0x00A00093 gives 10.
        int I_imm = IR >> 20;
        // Bits 25 to 31 become bits 5 and up, sign-extended, and instruction bits 7 to 11 fill
        // bits 0 to 4.
        int S_imm = (IR >> 20 & ~0b11111) | (IR >> 7 & 0b11111);
        // The first term keeps instruction bits 25 to 30 as bits 5 to 10 plus the sign bits from
        // 12 upward, clearing bit 11 and bits 0 to 4. The second moves instruction bit 7 into bit
        // 11, and the third moves bits 8 to 11 into bits 1 to 4. Bit 0 is always zero, so the
        // printed offset is even.
        int B_imm = (IR >> 20 & ~0b100000011111) | (IR << 4 & 0b100000000000) | (IR >> 7 & 0b011110);
        // The upper 20 bits sign-extended but not shifted back left, so the text prints the raw
        // field; 0x12345037 gives 0x12345 = 74565.
        int U_imm = IR >> 12;
        // Keeps instruction bits 25 to 30 as bits 5 to 10 and the sign from bit 20 upward. It
        // copies bits 12 to 19 in place, moves bit 20 down to bit 11 and moves bits 21 to 24 down
        // to bits 1 to 4, leaving bit 0 zero.
        int J_imm = (IR >> 20 & ~0b11111111100000011111) | (IR & 0b11111111000000000000) |
                ((IR & 0x100000) >> 9) | ((IR & 0b1111000000000000000000000) >> 20);
        // Only 5 bits are taken, so shift amounts range from 0 to 31.
        int shamt = IR >> 20 & 0b11111;
        // Unlike I_imm this is masked and unsigned, 0 to 4095, which suits CSR numbers and the
        // system-instruction selector below.
        int imm12 = IR >> 20 & 0b111111111111;

        // An op with no case yields a single space, while a known op with an unmatched funct3,
        // funct7 or imm12 yields an empty string.
        switch (op) {
            case 0x0:
                switch (funct3) {
                    case 0x0:
                        // Loads print as "mnemonic rd,(offset)base". Example: funct3 2, rd 10, rs1
                        // 2 and I_imm 8 give "lw a0,(8)sp".
                        text = "lb " + reg(rd) + "," + "(" + I_imm + ")" + reg(rs1);
                        break;
                    case 0x1:
                        text = "lh " + reg(rd) + "," + "(" + I_imm + ")" + reg(rs1);
                        break;
                    case 0x2:
                        text = "lw " + reg(rd) + "," + "(" + I_imm + ")" + reg(rs1);
                        break;
                    case 0x3:
                        text = "ld " + reg(rd) + "," + "(" + I_imm + ")" + reg(rs1);
                        break;
                    case 0x4:
                        text = "lbu " + reg(rd) + "," + "(" + I_imm + ")" + reg(rs1);
                        break;
                    case 0x5:
                        text = "lhu " + reg(rd) + "," + "(" + I_imm + ")" + reg(rs1);
                        break;
                    case 0x6:
                        text = "lwu " + reg(rd) + "," + "(" + I_imm + ")" + reg(rs1);
                        break;
                    default:
                        text = "";
                        break;
                }
                break;
            case 0x3:
                switch (funct3) {
                    case 0x0:
                        text = "fence ";
                        break;
                    case 0x1:
                        text = "fence.I ";
                        break;
                    default:
                        text = "";
                        break;
                }
                break;
            case 0x4:
                switch (funct3) {
                    case 0x0:
                        // Example trace for 0x00A00093: op 4, funct3 0, rd 1, rs1 0 and I_imm 10
                        // give "addi ra,zero,10".
                        text = "addi " + reg(rd) + "," + reg(rs1) + "," + I_imm;
                        break;
                    case 0x1:
                        // Shifts print the 5-bit shamt rather than I_imm, so the funct7 bits above
                        // the shift amount do not show up in the number.
                        text = "slli " + reg(rd) + "," + reg(rs1) + "," + shamt;
                        break;
                    case 0x2:
                        text = "slti " + reg(rd) + "," + reg(rs1) + "," + I_imm;
                        break;
                    case 0x3:
                        text = "sltiu " + reg(rd) + "," + reg(rs1) + "," + I_imm;
                        break;
                    case 0x4:
                        text = "xori " + reg(rd) + "," + reg(rs1) + "," + I_imm;
                        break;
                    case 0x5:
                        // funct7 alone separates the logical from the arithmetic right shift; any
                        // other funct7 gives empty text.
                        switch (funct7) {
                            case 0x0:
                                text = "srli " + reg(rd) + "," + reg(rs1) + "," + shamt;
                                break;
                            case 0b0100000:
                                text = "srai " + reg(rd) + "," + reg(rs1) + "," + shamt;
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x6:
                        text = "ori " + reg(rd) + "," + reg(rs1) + "," + I_imm;
                        break;
                    case 0x7:
                        text = "andi " + reg(rd) + "," + reg(rs1) + "," + I_imm;
                        break;
                    default:
                        text = "";
                        break;
                }
                break;
            case 0x5:
                // The raw U field is printed as a decimal number, not multiplied by 4096.
                text = "auipc " + reg(rd) + "," + U_imm;
                break;
            case 0x8:
                switch (funct3) {
                    case 0x0:
                        // Stores print the data register rs2 first, then the offset and base in
                        // the same "(offset)base" shape as loads.
                        text = "sb " + reg(rs2) + "," + "(" + S_imm + ")" + reg(rs1);
                        break;
                    case 0x1:
                        text = "sh " + reg(rs2) + "," + "(" + S_imm + ")" + reg(rs1);
                        break;
                    case 0x2:
                        text = "sw " + reg(rs2) + "," + "(" + S_imm + ")" + reg(rs1);
                        break;
                    case 0x3:
                        text = "sd " + reg(rs2) + "," + "(" + S_imm + ")" + reg(rs1);
                        break;
                    default:
                        text = "";
                        break;
                }
                break;
            // In this group funct7 0 picks the base operation, 1 picks the multiply or divide
            // variant, and 0b0100000 picks sub or sra where those exist.
            case 0xc:
                switch (funct3) {
                    case 0x0:
                        switch (funct7) {
                            case 0x0:
                                text = "add " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "mul " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0b0100000:
                                text = "sub " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x1:
                        switch (funct7) {
                            case 0x0:
                                text = "sll " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "mulh " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x2:
                        switch (funct7) {
                            case 0x0:
                                text = "slt " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "mulhsu " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x3:
                        switch (funct7) {
                            case 0x0:
                                text = "sltu " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "mulhu " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x4:
                        switch (funct7) {
                            case 0x0:
                                text = "xor " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "div " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x5:
                        switch (funct7) {
                            case 0x0:
                                text = "srl " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "divu " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0b0100000:
                                text = "sra " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x6:
                        switch (funct7) {
                            case 0x0:
                                text = "or " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "rem " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x7:
                        switch (funct7) {
                            case 0x0:
                                text = "and " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            case 0x1:
                                text = "remu " + reg(rd) + "," + reg(rs1) + "," + reg(rs2);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    default:
                        text = "";
                        break;
                }
                break;
            case 0xd:
                text = "lui " + reg(rd) + "," + U_imm;
                break;
            case 0x18:
                switch (funct3) {
                    case 0x0:
                        // Branches print B_imm, the signed even byte offset, after the two
                        // compared registers.
                        text = "beq " + reg(rs1) + "," + reg(rs2) + "," + B_imm;
                        break;
                    case 0x1:
                        text = "bne " + reg(rs1) + "," + reg(rs2) + "," + B_imm;
                        break;
                    case 0x4:
                        text = "blt " + reg(rs1) + "," + reg(rs2) + "," + B_imm;
                        break;
                    case 0x5:
                        text = "bge " + reg(rs1) + "," + reg(rs2) + "," + B_imm;
                        break;
                    case 0x6:
                        text = "bltu " + reg(rs1) + "," + reg(rs2) + "," + B_imm;
                        break;
                    case 0x7:
                        text = "bgeu " + reg(rs1) + "," + reg(rs2) + "," + B_imm;
                        break;
                    default:
                        text = "";
                        break;
                }
                break;
            case 0x19:
                text = "jalr " + reg(rd) + "," + reg(rs1) + "," + I_imm;
                break;
            case 0x1b:
                // jal prints J_imm, a signed even offset assembled above, after the link register.
                text = "jal " + reg(rd) + "," + J_imm;
                break;
            case 0x1c:
                switch (funct3) {
                    case 0x0:
                        // With funct3 0 the whole 12-bit field chooses among the fixed system
                        // instructions; any value without a case gives empty text.
                        switch (imm12) {
                            case 0b000000000000:
                                text = "ecall";
                                break;
                            case 0b000000000001:
                                text = "break";
                                break;
                            case 0b000000000010:
                                text = "uret";
                                break;
                            case 0b000100000010:
                                text = "sret";
                                break;
                            case 0b000100000101:
                                text = "wfi";
                                break;
                            case 0b001100000010:
                                text = "mret";
                                break;
                            case 0b000100000100:
                                text = "sfence.vm";
                                break;
                            case 0b11110110010:
                                text = "dret";
                                break;
                            default:
                                text = "";
                                break;
                        }
                        break;
                    case 0x1:
                        // The CSR number is printed as an unsigned decimal from imm12, between rd
                        // and the source register name.
                        text = "csrrw " + reg(rd) + "," + imm12 + "," + reg(rs1);
                        break;
                    case 0x2:
                        text = "csrrs " + reg(rd) + "," + imm12 + "," + reg(rs1);
                        break;
                    case 0x3:
                        text = "csrrc " + reg(rd) + "," + imm12 + "," + reg(rs1);
                        break;
                    case 0x5:
                        // The immediate forms reuse the rs1 field as a 5-bit unsigned value and
                        // print it as a number, not as a register name.
                        text = "csrrwi " + reg(rd) + "," + imm12 + "," + rs1;
                        break;
                    case 0x6:
                        text = "csrrsi " + reg(rd) + "," + imm12 + "," + rs1;
                        break;
                    case 0x7:
                        text = "csrrci " + reg(rd) + "," + imm12 + "," + rs1;
                        break;
                    default:
                        text = "";
                        break;
                }
                break;
            default:
                text = " ";
                break;
        }

        // Checked after the switch so it overrides the decode, because a zero word would otherwise
        // pass op 0 and funct3 0 and read "lb zero,(0)zero".
        if (IR == 0) {
            text = "Nop/Invalid Instr";
        }

        // The painter's bounds follow the offset bounds set in the constructor, shifted to the
        // component's location.
        Graphics g = painter.getGraphics();
        Bounds bounds = painter.getBounds();
        int x, y, w, h;
        x = bounds.getX();
        w = bounds.getWidth();
        y = bounds.getY();
        h = bounds.getHeight();

        GraphicsUtil.switchToWidth(g, 2);
        g.setColor(Color.LIGHT_GRAY);
        // The corner arc is a third of the height; with h = 25 that is 8 pixels.
        g.fillRoundRect(x, y, w, h, h / 3, h / 3);
        g.setColor(Color.BLUE);
        // Red marks the zero-word case; every other word, decoded or not, is drawn in blue.
        if (IR == 0) {
            g.setColor(Color.RED);
        }
        // Horizontally centred; vertically at y - 2 + h/2, which for y = -25 and h = 25 relative
        // to the location is -15, two pixels above the integer midpoint.
        GraphicsUtil.drawCenteredText(g, text, x + w / 2, y - 2 + h / 2);
        // Drawn after the box fill so the fill does not cover the port marker.
        painter.drawPort(0);
    }

    /**
     * Toolbar icon, drawn independently of any state: a black circle outline in a 9 by 9 box
     * starting at (6,6).
     */
    @Override
    public void paintIcon(InstancePainter painter) {
        Graphics g = painter.getGraphics();
        g.setColor(Color.BLACK);
        g.drawOval(6, 6, 9, 9);
    }
}
