package com.ibm.dbb.task.configuration;

/**
 * 
 * The task variables for a language definition task
 * 
 */
@SuppressWarnings("serial")
public class LanguageVariables extends TaskVariables {

	/**
	 * Position in the lookup order of the group that setReplacableLookupGroup replaces. Groups
	 * earlier in that order are searched first.
	 */
	private int replacableLayerIndex;

	public LanguageVariables() {
		this(false);
	}

	public LanguageVariables(boolean shouldFileGetsDefault) {
		this(shouldFileGetsDefault, (BuildContext) null);
	}

	public LanguageVariables(boolean shouldFileGetsDefault, BuildContext buildContext) {
		super(shouldFileGetsDefault, buildContext);
		VariableGroup group = new VariableGroup();
		
		// there will still be a write layer:
		replacableLayerIndex = 1;
		// The TaskVariables constructor has already put the write group at index 0, so index 1
		// places this group directly after it.
		getLookupOrder().add(replacableLayerIndex, group);
	}
	
	protected LanguageVariables(VariableGroup... properties) {
		this(false, properties);
	}
	
	protected LanguageVariables(boolean shouldFileGetsDefault, VariableGroup... properties) {
		this(shouldFileGetsDefault, false, properties);
	}

	protected LanguageVariables(boolean shouldFileGetsDefault, boolean hasWriteLayer, VariableGroup... properties) {
		// Without an explicit index the group goes right after the write layer, or first when
		// there is none.
		this(shouldFileGetsDefault, hasWriteLayer, hasWriteLayer ? 1 : 0, properties);
	}
	
	protected LanguageVariables(boolean shouldFileGetsDefault, boolean hasWriteLayer, int replacableLayerIndex, VariableGroup... properties) {
		this(shouldFileGetsDefault, hasWriteLayer, replacableLayerIndex, null, properties);
	}

	/**
	 * Constructor with the given lookup groups and an additional layer for replacable key-value pairs
	 * 
	 * The parameter "replacableLayerIndex" tracks where in the list
	 * of groups the replacable group is. If a write layer is added,
	 * the index must be greater than 0.
	 * 
	 * @param shouldFileGetsDefault whether a file lookup should fall back on the default variables
	 * @param hasWriteLayer whether a write layer should be added that takes priority
	 * @param replacableLayerIndex the index of where to place the replacable properties
	 * @param buildContext the build context
	 * @param properties the variable groups
	 */
	public LanguageVariables(boolean shouldFileGetsDefault, boolean hasWriteLayer, int replacableLayerIndex, BuildContext buildContext, VariableGroup... properties) {
		super(shouldFileGetsDefault, hasWriteLayer, buildContext, properties);
				
		// Index 0 would put this group ahead of the write layer, so values written at run time
		// would no longer be found first.
		if (hasWriteLayer && replacableLayerIndex == 0) {
			throw new IllegalArgumentException("If write layer is enabled, the replacable layer index \"0\" must be greater than 0.");
		}
		
		// Checked after super has added the write layer, so the size counts it, and an index equal
		// to the size appends at the end. For example, two groups plus a write layer give size 3
		// and allow 1 to 3.
		if (replacableLayerIndex < 0 || replacableLayerIndex > getLookupOrder().size()) {
			throw new IllegalArgumentException(String.format("Replacable layer index must be between 0 and the lookup order size \"%s\", accounting for the write layer.", getLookupOrder().size()));
		}
		
		this.replacableLayerIndex = replacableLayerIndex;
		VariableGroup group = new VariableGroup();
		getLookupOrder().add(replacableLayerIndex, group);
	}
	
	public void setReplacableLookupGroup(VariableGroup group) throws ConfigurationException {
		if (group == null) {
			throw new IllegalArgumentException("Input variable groups cannot be null.");
		}
		
		// Set the group for the replacable layer index
		setGroup(replacableLayerIndex, group);
	}
}
