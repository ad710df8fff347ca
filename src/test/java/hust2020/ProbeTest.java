/*
 * Builds a new Logisim project, places a 32-bit Constant and the probe at the same location so the
 * constant drives the probe's input, then sets words, propagates and draws the probe into a
 * recording Graphics to read back its text. A circuit listener counts invalidation events aimed at
 * the probe, which lets tests check that propagation repaints it only when the word changes.
 * Table-driven helpers pair each word with its expected disassembly, and the remaining tests check
 * the library's name, single tool and icon, and the register-naming methods.
 */
package hust2020;

import com.cburch.logisim.circuit.Circuit;
import com.cburch.logisim.circuit.CircuitEvent;
import com.cburch.logisim.circuit.CircuitListener;
import com.cburch.logisim.circuit.CircuitMutation;
import com.cburch.logisim.circuit.CircuitState;
import com.cburch.logisim.comp.Component;
import com.cburch.logisim.comp.ComponentDrawContext;
import com.cburch.logisim.comp.ComponentFactory;
import com.cburch.logisim.data.AttributeSet;
import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Location;
import com.cburch.logisim.file.Loader;
import com.cburch.logisim.file.LogisimFile;
import com.cburch.logisim.instance.StdAttr;
import com.cburch.logisim.proj.Project;
import com.cburch.logisim.std.wiring.Constant;
import com.cburch.logisim.tools.AddTool;
import com.cburch.logisim.tools.Tool;

import org.junit.Before;
import org.junit.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import javax.swing.DebugGraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the probe in a real Logisim circuit: a 32-bit Constant placed on the probe's input, the
 * circuit state's propagator, and Logisim's own drawing path.
 */
public class ProbeTest {
    /** Keeps what the probe hands to drawString and drawOval, and the colour of the text. */
    private static class Recorder extends DebugGraphics {
        // A box with no instruction draws no text at all.
        String text = "";
        /**
         * Colour in effect at the last drawString, which tells valid output (blue) from the
         * no-instruction text (red).
         */
        Color color;
        boolean oval;

        Recorder() {
            // DebugGraphics needs a real Graphics underneath, and an offscreen image supplies one,
            // so drawing needs no window.
            super(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).createGraphics());
        }

        @Override
        public void drawString(String s, int x, int y) {
            // Only the last string is kept, so a probe that draws several strings is judged by its
            // final one.
            text = s;
            color = getColor();
        }

        @Override
        public void drawOval(int x, int y, int w, int h) {
            oval = true;
        }
    }

    private Tool tool;
    private Circuit circuit;
    private CircuitState state;
    private Component constant;
    private Component probe;
    /**
     * Counts only ACTION_INVALIDATE events whose data is the probe; a test resets it to zero
     * before measuring.
     */
    private int probeInvalidations;
    // Circuit holds its listeners weakly, so the test keeps this one.
    private final CircuitListener invalidations = event -> {
        if (event.getAction() == CircuitEvent.ACTION_INVALIDATE && event.getData() == probe) {
            probeInvalidations++;
        }
    };

    @Before
    public void placeConstantOnProbe() {
        tool = new Components().getTools().get(0);
        Project project = new Project(LogisimFile.createNew(new Loader(null)));
        circuit = project.getLogisimFile().getMainCircuit();
        state = project.getCircuitState(circuit);

        AttributeSet attrs = Constant.FACTORY.createAttributeSet();
        attrs.setValue(StdAttr.WIDTH, BitWidth.create(32));
        // The probe is put at the constant's own location, so the constant's output point meets
        // the probe's input with no wire between them.
        Location at = Location.create(100, 100);
        constant = Constant.FACTORY.createComponent(at, attrs);
        ComponentFactory factory = ((AddTool) tool).getFactory();
        probe = factory.createComponent(at, factory.createAttributeSet());
        CircuitMutation mutation = new CircuitMutation(circuit);
        mutation.add(constant);
        mutation.add(probe);
        mutation.execute();

        // Registered only once the components are in place, so the count reflects the tests' own
        // changes.
        circuit.addCircuitListener(invalidations);
    }

    private void setWord(int word) {
        constant.getAttributeSet().setValue(Constant.ATTR_VALUE, word);
        // Propagating right away means the new word has reached the probe's input before any draw
        // reads it.
        state.getPropagator().propagate();
    }

    private Recorder draw() {
        Recorder g = new Recorder();
        // The Recorder is passed as both graphics arguments, so everything the probe draws lands
        // in it.
        probe.draw(new ComponentDrawContext(null, circuit, state, g, g));
        return g;
    }

    private void assertDecodes(Object[][] table) {
        for (Object[] row : table) {
            setWord((Integer) row[0]);
            // The message shows the word as eight hex digits, for example 0xff010113 for a
            // negative int, so a failing row is easy to find.
            assertEquals(String.format("0x%08x", row[0]), row[1], draw().text);
        }
    }

    @Test
    public void libraryOffersTheProbeToolWithACircleIcon() {
        Components library = new Components();
        assertEquals("HUST2021", library.getName());
        List<? extends Tool> tools = library.getTools();
        assertEquals(1, tools.size());
        assertEquals("RiscV Probe", ((AddTool) tools.get(0)).getFactory().getName());

        Recorder g = new Recorder();
        // A context with no circuit or state is enough for painting the icon.
        tools.get(0).paintIcon(new ComponentDrawContext(null, null, null, g, g), 0, 0);
        assertTrue(g.oval);
    }

    @Test
    public void propagateKeepsEachChangedWordAndRepaints() {
        Recorder before = draw();
        assertEquals("Nop/Invalid Instr", before.text);
        assertEquals(Color.RED, before.color);

        // 0x00C58533 splits into opcode 0x33, rd 10, funct3 0, rs1 11, rs2 12 and funct7 0, which
        // gives add a0,a1,a2.
        setWord(0x00C58533);
        Recorder after = draw();
        assertEquals("add a0,a1,a2", after.text);
        assertEquals(Color.BLUE, after.color);
        assertTrue(probeInvalidations > 0);

        // The same word again leaves the probe alone.
        probeInvalidations = 0;
        // Re-evaluating the probe with an unchanged word must raise no invalidation.
        state.markComponentAsDirty(probe);
        state.getPropagator().propagate();
        assertEquals(0, probeInvalidations);

        // The immediate field 0xFF0 sign-extends to -16, and rd and rs1 are both 2 (sp); the
        // changed word costs exactly one invalidation.
        setWord(0xFF010113);
        assertEquals("addi sp,sp,-16", draw().text);
        assertEquals(1, probeInvalidations);
    }

    @Test
    public void decodesRTypeAndMultiplyDivide() {
        assertDecodes(new Object[][]{
                {0x407302B3, "sub t0,t1,t2"},
                {0x03248433, "mul s0,s1,s2"},
                {0x40B55533, "sra a0,a0,a1"},
                {0x03EEFE33, "remu t3,t4,t5"},
                // funct7 0b0100000 with sll's funct3 is no instruction.
                {0x40001033, ""},
        });
    }

    @Test
    public void decodesImmediatesAndShifts() {
        // The immediate field 0xC18 (3096) is sign-extended from 12 bits, so 3096 - 4096 gives
        // -1000.
        assertDecodes(new Object[][]{
                {0xC1810093, "addi ra,sp,-1000"},
                {0x40355513, "srai a0,a0,3"},
                {0x01F29293, "slli t0,t0,31"},
        });
    }

    @Test
    public void decodesLoadsAndStores() {
        // The store's offset is split into the fields 1111111 and 11100, which join to 0xFFC, or
        // -4; the text puts the offset in brackets before the base register.
        assertDecodes(new Object[][]{
                {0x00812503, "lw a0,(8)sp"},
                {0xFE142E23, "sw ra,(-4)s0"},
        });
    }

    @Test
    public void decodesBranchesAndJumps() {
        assertDecodes(new Object[][]{
                {0xFE050CE3, "beq a0,zero,-8"},
                // Offset 6160 sets imm[12], imm[11] and imm[4], one in each of jal's fields.
                {0x011010EF, "jal ra,6160"},
                {0x00008067, "jalr zero,ra,0"},
        });
    }

    @Test
    public void decodesUpperImmediates() {
        // The 20-bit field is shown as-is, not shifted: 0x12345 gives 74565 and 0xFFFFF gives -1.
        assertDecodes(new Object[][]{
                {0x12345537, "lui a0,74565"},
                {0xFFFFF297, "auipc t0,-1"},
        });
    }

    @Test
    public void decodesSystemAndCsr() {
        // CSR numbers print in decimal (0x300 is 768); for csrrwi the rs1 field, here 5, is shown
        // as the immediate.
        assertDecodes(new Object[][]{
                {0x00000073, "ecall"},
                {0x30200073, "mret"},
                {0x300512F3, "csrrw t0,768,a0"},
                {0x3052D073, "csrrwi zero,773,5"},
        });
    }

    @Test
    public void unlistedOpcodeAndZeroShowNoInstruction() {
        // An opcode outside the decoder gives a single space, while the all-zero word gives the
        // no-instruction text.
        assertDecodes(new Object[][]{
                {0x0000002F, " "},
                {0x00000000, "Nop/Invalid Instr"},
        });
        assertEquals(Color.RED, draw().color);
    }

    @Test
    public void namesRegisters() {
        // reg and c0 are called directly on the factory; c0 gives 12 a name but shows 3 as $3.
        Probe2 factory = (Probe2) ((AddTool) tool).getFactory();
        assertEquals("zero", factory.reg(0));
        assertEquals("sp", factory.reg(2));
        assertEquals("s0", factory.reg(8));
        assertEquals("a7", factory.reg(17));
        assertEquals("s11", factory.reg(27));
        assertEquals("t6", factory.reg(31));
        assertEquals("$Status", factory.c0(12));
        assertEquals("$3", factory.c0(3));
    }
}
