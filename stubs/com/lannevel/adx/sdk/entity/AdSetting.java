package com.lannevel.adx.sdk.entity;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ADX SDK's ad setting, which can't be had, in the plain shape of the server's
 * JSON: {"data": {"app": {network: app id}, "as": [{"id": slot id, "wf": {"bf": 1 for bf mode,
 * "rc": request count, "so": [layer, ...]}}]}}.
 */
public class AdSetting {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Map<String, String> app;
        private List<As> as;

        public Map<String, String> getApp() {
            return app;
        }

        public List<As> getAs() {
            return as;
        }

        public static class As {

            private String id;
            private Wf wf;

            public String getId() {
                return id;
            }

            public Wf getWf() {
                return wf;
            }

            public static class Wf {

                private int bf;
                private int rc;
                private List<So> so;

                public int getBf() {
                    return bf;
                }

                public int getRc() {
                    return rc;
                }

                public List<So> getSo() {
                    return so;
                }

                /**
                 * One layer: network id, unit id (si), placement id (pi), sort position, valid
                 * time, cpm, rpm and slot type (st).
                 */
                public static class So {

                    private String id;
                    private String si;
                    private String pi;
                    private int pos;
                    private long vt;
                    private String cpm;
                    private String rpm;
                    private int st;

                    public String getId() {
                        return id;
                    }

                    public String getSi() {
                        return si;
                    }

                    public String getPi() {
                        return pi;
                    }

                    public int getPos() {
                        return pos;
                    }

                    public long getVt() {
                        return vt;
                    }

                    public String getCpm() {
                        return cpm;
                    }

                    public String getRpm() {
                        return rpm;
                    }

                    public int getSt() {
                        return st;
                    }
                }
            }
        }
    }
}
