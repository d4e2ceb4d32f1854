/*
 * Loads the native library from the working directory, then grabs the area spanning all screens
 * through NativeScreenUtil. It copies the fetched pixels into a BufferedImage and writes it as
 * DUMP.jpg.
 */
package com.syrorio.utils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Grabs the whole screen area natively and dumps it to DUMP.jpg.
 */

public class NativeGrabTest {

    public static void main(String[] args) throws Exception {
        // The library must be loaded before NativeScreenUtil is used. loadFromFolder acts only on
        // its first call in a JVM, so a later call with another folder does nothing.
        NativeLibraryLoader.loadFromFolder(".");
        NativeScreenUtil s=NativeScreenUtil.getInstance();
        System.out.println("In 5...");
        Thread.sleep(2000);
        int h=s.nativeAllScreensHeight();
        int w=s.nativeAllScreensWidth();
        int x=0;
        int y=0;
        long start=System.currentTimeMillis();
        long last=System.currentTimeMillis();
        for (int j=0;j<1;j++) {
            if (((j % 100)==0) && (j>0)) {
                System.out.println("TIME [" + j + "]="+ (System.currentTimeMillis()-start)+" Diff="+(System.currentTimeMillis()-last));
                last=System.currentTimeMillis();
            }
            s.updateGrabArea(x,y,w,h);
        }
        System.out.println("TIME=" + (System.currentTimeMillis()-start)+" Diff="+(System.currentTimeMillis()-last));
        System.out.println("fetching array");
        NonNativeLogicalArray array=s.fetchArray(0,0,w,h);
        
        // TYPE_INT_RGB ignores the top (alpha) byte of each int from getXY.
        BufferedImage bimg=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
        System.out.println("transferring array");
        // One setRGB call per pixel: a 1920x1080 area makes 2,073,600 calls.
        for (int xx=0;xx<w;xx++) {
            for (int yy=0;yy<h;yy++) {
                int rgb=array.getXY(xx,yy);
                bimg.setRGB(xx,yy,rgb);
            }
        }
        
        // "JPEG" is an ImageIO format name. The file goes to the working directory, replacing any
        // earlier dump.
        ImageIO.write(bimg,"JPEG",new File("DUMP.jpg"));
        

        
    }

}
