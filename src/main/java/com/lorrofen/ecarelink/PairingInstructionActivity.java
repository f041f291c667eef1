package com.lorrofen.ecarelink;

/**
 * Shows how to pair and use the remote button.
 */
public class PairingInstructionActivity extends AssetPageActivity {

	public PairingInstructionActivity() {
		super("pairingInstruction", R.string.pairingInstruction_title);
	}
}
