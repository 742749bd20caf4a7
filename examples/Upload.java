/*
 * Command-line upload: the paths after URL, user and password go into a CustomTableModel whose
 * controller refuses names starting with a dot, the rows are sorted by name and printed with sizes
 * and totals, and each row that is a plain file is then sent by PUT with the credentials attached
 * from the first request.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.edesign.CustomTableModel;
import zalderex.transfer.client.http.builtin.Client;
import zalderex.transfer.client.http.builtin.Credentials;
import zalderex.transfer.client.http.builtin.PutMethod;

/**
 * Example of the calling program: lists the given files and folders in the table model, then
 * uploads each plain file with PUT.
 *
 * Usage: Upload URL USER PASSWORD PATH...
 */
public class Upload {

	/** Refuses hidden files, whose name starts with a dot. */
	static class VisibleFiles extends AbstractTransferController {
		public boolean isAllowed(File f) {
			return !f.getName().startsWith(".");
		}
	}

	public static void main(String[] args) throws Exception {
		// Index 3 is the first path, so fewer than four arguments leaves nothing to upload.
		if (args.length < 4) {
			System.out.println("Usage: Upload URL USER PASSWORD PATH...");
			return;
		}
		CustomTableModel model = new CustomTableModel(new Vector(Arrays.asList("File", "Size")));
		model.setTransferController(new VisibleFiles());
		for (int i = 3; i < args.length; i++) {
			File f = new File(args[i]);
			if (f.exists())
				model.addFile(f);
			else
				System.out.println("Not found, skipped: " + f);
		}
		model.sortByName(true);

		for (int row = 0; row < model.getRowCount(); row++) {
			File f = (File) model.getValueAt(row, 0);
			if (f.isDirectory())
				System.out.println(f + "  folder, " + model.getFolderAmount(f) + " files, "
						+ model.getFolderSize(f) + " bytes");
			else
				System.out.println(f + "  " + f.length() + " bytes");
		}
		System.out.println("Files: " + model.getAmount() + ", bytes: " + model.getTotalSize());

		Client client = new Client();
		client.setCredentials(new Credentials(args[1], args[2]));
		client.setAuthenticationPreemptive(true);
		for (int row = 0; row < model.getRowCount(); row++) {
			File f = (File) model.getValueAt(row, 0);
			if (f.isDirectory())
				continue;
			PutMethod put = new PutMethod(args[0] + f.getName());
			put.setRequestBody(new FileInputStream(f));
			put.setBodyLength(f.length());
			client.executeMethod(put);
			System.out.println(f.getName() + ": " + put.getStatusLine());
			put.releaseConnection();
		}
	}
}
