/*
 * Each capture reads the chosen picture and its size at the moment takePicture is called, so a
 * later setPicture does not change a capture already requested; setPicture(null) keeps the last
 * size.
 */
package com.elvitec.lookspot.stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's camera, as Robolectric shadows of CameraX's API (registered in
 * robolectric.properties): the camera provider binds use cases without hardware, the preview shows
 * nothing, and a capture
 * delivers, on the caller's executor, an image whose one plane holds the JPEG picture that the run
 * chose with {@link #setPicture}; with no picture chosen the capture fails. The bound resolution is
 * that picture's size.
 */
public final class PhoneCamera {
    private static volatile byte[] picture;
    private static volatile Size size = new Size(1600, 1200);

    private PhoneCamera() {
    }

    /**
     * The JPEG picture that the next captures yield; null makes them fail.
     */
    public static void setPicture(byte[] jpeg) throws IOException {
        if (jpeg != null) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            size = new Size(image.getWidth(), image.getHeight());
        }
        picture = jpeg;
    }

    @Implements(ProcessCameraProvider.class)
    public static class ShadowProcessCameraProvider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(android.content.Context context) {
            // The future is already complete here, whereas CameraX completes it only after it has
            // set up the camera.
            return Futures.immediateFuture(ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                    ClassParameter.from(LifecycleCameraProviderImpl.class, null)));
        }

        /**
         * Returns null, unlike CameraX, which returns the Camera that the use cases were bound to.
         */
        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            return null;
        }

        @Implementation
        protected void unbindAll() {
        }
    }

    @Implements(UseCase.class)
    public static class ShadowUseCase {
        @Implementation
        protected Size getAttachedSurfaceResolution() {
            return size;
        }
    }

    @Implements(Preview.class)
    public static class ShadowPreview extends ShadowUseCase {
        @Implementation
        protected void setSurfaceProvider(Preview.SurfaceProvider surfaceProvider) {
        }
    }

    @Implements(ImageCapture.class)
    public static class ShadowImageCapture extends ShadowUseCase {
        @Implementation
        protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
            byte[] jpeg = picture;
            Size pictureSize = size;
            if (jpeg == null) {
                executor.execute(() -> callback.onError(
                        new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "No picture", null)));
                return;
            }
            executor.execute(() -> callback.onCaptureSuccess(new Picture(jpeg, pictureSize)));
        }
    }

    private static class Picture implements ImageProxy {
        private final byte[] jpeg;
        private final Size size;
        private Rect cropRect;

        Picture(byte[] jpeg, Size size) {
            this.jpeg = jpeg;
            this.size = size;
            cropRect = new Rect(0, 0, size.getWidth(), size.getHeight());
        }

        @Override
        public void close() {
        }

        @Override
        public Rect getCropRect() {
            return cropRect;
        }

        @Override
        public void setCropRect(Rect rect) {
            cropRect = rect;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getHeight() {
            return size.getHeight();
        }

        @Override
        public int getWidth() {
            return size.getWidth();
        }

        @Override
        public PlaneProxy[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            return new PlaneProxy[]{new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public ImageInfo getImageInfo() {
            // Null here, while a CameraX ImageProxy carries ImageInfo with the rotation and
            // timestamp.
            return null;
        }

        @Override
        public Image getImage() {
            return null;
        }
    }
}
