package hust2020;

import com.cburch.logisim.tools.AddTool;
import com.cburch.logisim.tools.Library;
import com.cburch.logisim.tools.Tool;

import java.util.Arrays;
import java.util.List;

/**
 * Library holding a single tool that places the Probe2 component.
 */
public class Components extends Library {
    /**
     * Arrays.asList gives a fixed-size list, and getTools hands out this same instance, so tools
     * cannot be added or removed through it.
     */
    private List<Tool> tools = Arrays.asList(new AddTool(new Probe2()));

    @Override
    public String getName() {
        return "HUST2021";
    }

    @Override
    public String getDisplayName() {
        return "HUST2021";
    }

    @Override
    public List<Tool> getTools() {
        return tools;
    }

    // Logisim 2.7.1's Library has no such method, so this overrides nothing there; hosts that
    // declare it still call it.
    public boolean removeLibrary(String name) {
        return false;
    }
}
