package jp.garrerix.karumaruka;

public class GlobalData {

    public Environment environment = new Environment();

    public static class Environment {

        /**
         * 0 before the first download run, 1 after a trial one, 2 after a bought one.
         */
        private int downloadedFiles;

        public void setDownloadedFiles(int downloadedFiles) {
            this.downloadedFiles = downloadedFiles;
        }

        public int getDownloadedFiles() {
            return downloadedFiles;
        }
    }
}
